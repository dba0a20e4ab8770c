// Stand-in for the IOC data library's string field.
package org.belmeria.pvdata.pv;

public class PVString {

	private String value;

	public PVString(String value) {
		this.value = value;
	}

	public String get() {
		return value;
	}
}
