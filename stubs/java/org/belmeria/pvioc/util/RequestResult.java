// Stand-in for the IOC's request result.
package org.belmeria.pvioc.util;

public enum RequestResult {
	success,
	failure
}
