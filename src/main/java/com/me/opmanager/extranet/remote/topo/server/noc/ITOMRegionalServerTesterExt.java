/*
 * Shared, lazily created subclass that makes the protected probe-down check and region removal
 * callable as public methods.
 */
package com.me.opmanager.extranet.remote.topo.server.noc;

public class ITOMRegionalServerTesterExt
    extends RegionalServerTester {

    private static ITOMRegionalServerTesterExt regionalServerTesterExt;

    private ITOMRegionalServerTesterExt() {
    }

    public static ITOMRegionalServerTesterExt getInstance() {
        if (regionalServerTesterExt == null) {
            regionalServerTesterExt = new ITOMRegionalServerTesterExt();
        }
        return regionalServerTesterExt;
    }

    /**
     * Runs the check with isServerDown true, so a probe still inside its poll window is marked
     * down.
     */
    public void sendProbeDownStatus(String region)
    {
        this.generateProbedownAlert(region);
    }
    
    @Override
	public void removeRegion(String region) {
		super.removeRegion(region);
	}    
}
