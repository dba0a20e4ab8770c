// Stand-in for the IOC's after-start hook, which the support is handed when it starts.
package org.belmeria.pvioc.install;

public interface AfterStart {
}
