// Stand-in for the IOC's base of record supports: keeps the support's name.
package org.belmeria.pvioc.support;

import org.belmeria.pvioc.database.PVRecordStructure;
import org.belmeria.pvioc.install.AfterStart;

public abstract class AbstractSupport implements Support {

	private String supportName;

	protected AbstractSupport(String supportName, PVRecordStructure pvRecordStructure) {
		this.supportName = supportName;
	}

	public String getSupportName() {
		return supportName;
	}

	public void initialize() {}

	public void start(AfterStart afterStart) {}

	public void stop() {}

	public void uninitialize() {}
}
