// Stand-in for the IOC's record: its name and its fields.
package org.belmeria.pvioc.database;

import org.belmeria.pvdata.pv.PVStructure;

public class PVRecordStructure {

	private String fullName;
	private PVStructure pvStructure;

	public PVRecordStructure(String fullName, PVStructure pvStructure) {
		this.fullName = fullName;
		this.pvStructure = pvStructure;
	}

	public PVStructure getPVStructure() {
		return pvStructure;
	}

	public String getFullName() {
		return fullName;
	}
}
