/*
 * Carries both directions of a config push over ITOMEEDataTransfer. A payload map goes to a named
 * probe, and a status ack goes from this node back to central. Neither method throws: errors are
 * logged, and only the push reports its outcome, through its boolean result.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.Map;
import java.util.Properties;

/**
 * ConfigPushTransport
 *
 * Central -> probe: send the push payload to the target probe via
 * ITOMEEDataTransfer. Probe -> central: send an ack
 * (statusId/status/errorMessage) via ITOMEEDataTransfer.
 *
 * Failures are logged and swallowed.
 */
public final class ConfigPushTransport {

    private ConfigPushTransport() {
    }

    public static boolean sendPushToProbe(String probeName, Map<String, Object> payload) {
        try {
            DataObject dataObject = DataObjectUtil.getDataObject(payload);
            // Returns whatever sendData reports. False also comes back when building or sending
            // throws, so callers cannot tell the two cases apart.
            boolean sent = ITOMEEDataTransfer.getInstance().sendData("add", dataObject,
                    33, probeName);
            OpManagerLogger.DISTOUT.log("ConfigPushTransport :: dispatched config push to probe [" + probeName + "] sent=" + sent, 4);
            return sent;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushTransport :: failed to dispatch config push to probe [" + probeName + "]", e);
            return false;
        }
    }

    public static void sendAckToCentral(long centralStatusId, String status, String errorMessage) {
        try {
            // The ack travels entirely as string user properties, with statusId as decimal text. A
            // null errorMessage becomes "" because Properties.setProperty rejects null values. A
            // null status throws here, is caught below, and no ack is sent.
            DataObject dataObject = new DataObject();
            Properties props = new Properties();
            props.setProperty("statusId", String.valueOf(centralStatusId));
            props.setProperty("status", status);
            props.setProperty("errorMessage", errorMessage == null ? "" : errorMessage);
            // stamp this node's region on the ack when known
            String regionID = NOCServerCommAPI.getInstance().getRegionID();
            if (regionID != null) {
                props.setProperty("regionID", regionID);
                dataObject.setRegionID(regionID);
            }
            dataObject.setUserProperties(props);
            // The result of sendData is ignored, so the success log line is written whatever it
            // returns.
            ITOMEEDataTransfer.getInstance().sendData(dataObject, 34,
                    1);
            OpManagerLogger.DISTOUT.log("ConfigPushTransport :: sent ack to central statusId=" + centralStatusId + " status=" + status, 4);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushTransport :: failed to send ack to central for statusId " + centralStatusId, e);
        }
    }
}
