// Stand-in for the IOC data library's array field.
package org.belmeria.pvdata.pv;

import java.lang.reflect.Array;

public abstract class PVArray {

	protected Object value;

	protected PVArray(Object value) {
		this.value = value;
	}

	// Copies len values of from, starting at fromOffset, to offset, growing the array as needed.
	protected void copy(int offset, int len, Object from, int fromOffset) {
		if (Array.getLength(value) < offset + len) {
			setCapacity(offset + len);
		}
		System.arraycopy(from, fromOffset, value, offset, len);
	}

	// Sets the length of the array, dropping what lies beyond it.
	public void setCapacity(int capacity) {
		Object resized = Array.newInstance(value.getClass().getComponentType(), capacity);
		System.arraycopy(value, 0, resized, 0, Math.min(capacity, Array.getLength(value)));
		value = resized;
	}
}
