// Stand-in for the IOC data library's message type.
package org.belmeria.pvdata.pv;

public enum MessageType {
	info
}
