package org.belmeria.pvservice.model.impl;

import java.util.HashMap;

/**
 * Holds the pending element attributes by element index; each entry maps an attribute name
 * (type, volt, freq, order, a1, b1, ...) to its value.
 */
public class elementData {

	private HashMap<Integer, HashMap> dataSet = new HashMap<Integer, HashMap>();

	// The live map, not a copy.
	public HashMap<Integer, HashMap> getDataSet() {
		return dataSet;
	}
}
