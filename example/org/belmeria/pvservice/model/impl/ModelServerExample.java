/*
 * Builds one record and drives a model server support through its whole life, printing what
 * processing puts into the record. buildRecord gives the record a model string, an elemName string
 * array and every array in DOUBLE_ARRAYS, all of them empty. main hands the record to
 * ModelServerFactory and calls initialize, start, process, stop and uninitialize in that order.
 * Between process and stop it reads each array back by name and type and prints it.
 */
package org.belmeria.pvservice.model.impl;

import java.util.Arrays;

import org.belmeria.pvdata.pv.PVDoubleArray;
import org.belmeria.pvdata.pv.PVString;
import org.belmeria.pvdata.pv.PVStringArray;
import org.belmeria.pvdata.pv.PVStructure;
import org.belmeria.pvdata.pv.ScalarType;
import org.belmeria.pvioc.database.PVRecordStructure;
import org.belmeria.pvioc.support.Support;

/**
 * Does the IOC's part for one record: loads the model server support, processes the record once
 * with the model named by the first argument and prints the record's arrays.
 */
public class ModelServerExample {

	// every double array that setRecordData looks up
	public static final String[] DOUBLE_ARRAYS = { "s", "alphax", "betax", "nux", "etax", "etapx",
			"alphay", "betay", "nuy", "etay", "etapy", "orbitx", "orbitpx", "orbity", "orbitpy", "tune" };

	public static PVRecordStructure buildRecord(String model) {
		PVStructure pvStructure = new PVStructure();
		pvStructure.appendField("model", new PVString(model));
		pvStructure.appendField("elemName", new PVStringArray());
		for( String name : DOUBLE_ARRAYS ) {
			pvStructure.appendField(name, new PVDoubleArray());
		}
		return new PVRecordStructure("modelServer", pvStructure);
	}

	public static void main(String[] args) {
		// args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException
		// before any support exists.
		PVRecordStructure record = buildRecord(args[0]);
		PVStructure pvStructure = record.getPVStructure();

		Support support = ModelServerFactory.create(record);
		support.initialize();
		support.start(null);
		// The requester prints the result's enum name, so output reads "process: success" or
		// "process: failure".
		support.process(requestResult -> System.out.println("process: " + requestResult));

		// getScalarArrayField returns the base PVArray, so a cast is needed, and it returns null
		// for a missing name or type.
		PVStringArray elemName = (PVStringArray)pvStructure.getScalarArrayField("elemName", ScalarType.pvString);
		System.out.println("elemName " + Arrays.toString(elemName.get()));
		for( String name : DOUBLE_ARRAYS ) {
			PVDoubleArray pvArray = (PVDoubleArray)pvStructure.getScalarArrayField(name, ScalarType.pvDouble);
			System.out.println(name + " " + Arrays.toString(pvArray.get()));
		}

		support.stop();
		support.uninitialize();
	}
}
