// Stand-in for the IOC's record support: what the IOC calls on the support it loads.
package org.belmeria.pvioc.support;

import org.belmeria.pvioc.install.AfterStart;

public interface Support {

	String getSupportName();

	void initialize();

	void start(AfterStart afterStart);

	void stop();

	void uninitialize();

	void process(SupportProcessRequester supportProcessRequester);
}
