// Stand-in for the IOC data library's scalar type.
package org.belmeria.pvdata.pv;

public enum ScalarType {
	pvString, pvDouble
}
