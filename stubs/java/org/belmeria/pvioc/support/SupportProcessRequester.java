// Stand-in for the IOC's process requester: told when the support has processed.
package org.belmeria.pvioc.support;

import org.belmeria.pvioc.util.RequestResult;

public interface SupportProcessRequester {

	void supportProcessDone(RequestResult requestResult);
}
