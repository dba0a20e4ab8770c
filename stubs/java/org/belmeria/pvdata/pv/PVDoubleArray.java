// Stand-in for the IOC data library's double array field.
package org.belmeria.pvdata.pv;

public class PVDoubleArray extends PVArray {

	public PVDoubleArray() {
		super(new double[0]);
	}

	public void put(int offset, int len, double[] from, int fromOffset) {
		copy(offset, len, from, fromOffset);
	}

	public double[] get() {
		return ((double[])value).clone();
	}
}
