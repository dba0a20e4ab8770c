// Stand-in for the IOC data library's structure: a record's named fields.
package org.belmeria.pvdata.pv;

import java.util.LinkedHashMap;
import java.util.Map;

public class PVStructure {

	private Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public void appendField(String fieldName, Object field) {
		fields.put(fieldName, field);
	}

	public PVString getStringField(String fieldName) {
		return (PVString)fields.get(fieldName);
	}

	// Null when the structure has no array of that name and type.
	public PVArray getScalarArrayField(String fieldName, ScalarType elementType) {
		Object field = fields.get(fieldName);
		if (elementType == ScalarType.pvDouble ? field instanceof PVDoubleArray : field instanceof PVStringArray) {
			return (PVArray)field;
		}
		return null;
	}

	public void message(String message, MessageType messageType) {
		System.out.println(messageType + ": " + message);
	}
}
