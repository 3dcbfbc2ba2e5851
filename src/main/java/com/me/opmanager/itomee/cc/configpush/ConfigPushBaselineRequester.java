package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.Properties;

/**
 * Probe-side request for the fresh-probe configuration baseline: on a fresh
 * start of an OPM/OPM+ probe ({@link NmsUtil#isFreshStart()}), sends this
 * probe's region ID to the central server.
 */
public final class ConfigPushBaselineRequester {

    private ConfigPushBaselineRequester() {
    }

    /**
     * Sends a best-effort request to the central server when this is a fresh
     * OPM/OPM+ probe start. Every failure is logged and swallowed.
     */
    public static void requestIfFreshStart() {
        try {
            // Only probe builds on a fresh start send the request; central servers and restarts
            // return silently.
            if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe || !NmsUtil.isFreshStart()) {
                return;
            }
            final String regionID = NOCServerCommAPI.getInstance().getRegionID();
            // A blank region ID is logged and the send is skipped, since central would not know
            // which probe asked.
            if (regionID == null || regionID.trim().isEmpty()) {
                OpManagerLogger.DISTERR.fail("ConfigPushBaselineRequester :: regionID unavailable; skipping baseline request.", new Exception("null regionID"));
                return;
            }

            final DataObject dataObject = new DataObject();
            final Properties props = new Properties();
            props.setProperty("regionID", regionID);
            dataObject.setUserProperties(props);
            // The region ID is set both as a user property and on the DataObject itself.
            dataObject.setRegionID(regionID);

            // The boolean outcome is only logged; a false result is not retried.
            final boolean sent = ITOMEEDataTransfer.getInstance().sendData(dataObject, (short) 35, 1);
            OpManagerLogger.DISTOUT.log("ConfigPushBaselineRequester :: fresh-probe baseline request sent to central for region [" + regionID + "] sent=" + sent, 1);
        }
        catch (final Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushBaselineRequester :: failed to send baseline request to central.", e);
        }
    }
}
