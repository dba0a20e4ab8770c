/*
 * Creates the ModelServerBase support for a record, under the fixed support name.
 */
package org.belmeria.pvservice.model.impl;

import org.belmeria.pvioc.database.PVRecordStructure;
import org.belmeria.pvioc.support.Support;

// This factory creates ModelServerBase
public class ModelServerFactory {

    public static Support create(PVRecordStructure pvRecordStructure) {
        return new ModelServerBase(supportName,pvRecordStructure);
    }

    /**
     * Support name passed to each ModelServerBase that create builds.
     */
    private static String supportName = "org.belmeria.pvioc.support.modelserver.model";
}
