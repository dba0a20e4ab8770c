// Stand-in for the IOC data library's string array field.
package org.belmeria.pvdata.pv;

public class PVStringArray extends PVArray {

	public PVStringArray() {
		super(new String[0]);
	}

	public void put(int offset, int len, String[] from, int fromOffset) {
		copy(offset, len, from, fromOffset);
	}

	public String[] get() {
		return ((String[])value).clone();
	}
}
