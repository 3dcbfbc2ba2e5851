/*
 * Moves the rows of the CentralizedConfiguration table between servers.
 * sendCentralizedConfigToProbes reads every row and sends them as one add payload.
 * mergeReceivedCentralizedConfig takes such rows on the receiving side, writes only what differs
 * from the local table and then re-initializes CCHandler. Both methods log and swallow every
 * exception, so callers get no signal of failure.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

public final class CCMUtil {

    /**
     * Throwing here blocks reflective instantiation as well as ordinary construction; every member
     * is static.
     */
    private CCMUtil(){
        throw new UnsupportedOperationException("Utility class cannot be instantiated"); //No I18N
    }

    public static void sendCentralizedConfigToProbes() {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(CCMConstants.TABLENAME));
            selectQuery.addSelectColumn(new Column(CCMConstants.TABLENAME, "*")); //No I18N
            DataObject ccConfigDO = DataAccess.get(selectQuery);
            // An empty table sends nothing at all, rather than an empty add payload.
            if (ccConfigDO == null || ccConfigDO.isEmpty()) {
                OpManagerLogger.DISTOUT.log("CCMUtil :: sendCentralizedConfigToProbes :: No CentralizedConfiguration data to send to probes.", 1); //No I18N
                return;
            }
            // The persistence DataObject is converted to the transfer framework's DataObject of
            // the same simple name, which is why that type is fully qualified.
            com.me.opmanager.extranet.remote.communication.fw.DataObject sendObj = DataObjectUtil.getDataObject(ccConfigDO);
            ITOMEEDataTransfer.getInstance().sendData(CCMConstants.ADD, sendObj, 628, null, 1); //No I18N
            OpManagerLogger.DISTOUT.log("CCMUtil :: sendCentralizedConfigToProbes :: Successfully sent CentralizedConfiguration data to probes.", 1); //No I18N
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while sending CentralizedConfiguration data to probes: " + e.getMessage(), e); //No I18N
        }
    }

    public static void mergeReceivedCentralizedConfig(DataObject centralDO) {
        try {
            // Null or empty input is logged through the error logger with a made-up exception, and
            // the local table is left untouched.
            if (centralDO == null || centralDO.isEmpty()) {
                OpManagerLogger.DISTERR.fail("CCMUtil :: mergeReceivedCentralizedConfig :: Received empty or null DataObject.", new Exception("Invalid DataObject")); //No I18N
                return;
            }
            SelectQuery localQuery = new SelectQueryImpl(new Table(CCMConstants.TABLENAME));
            localQuery.addSelectColumn(new Column(CCMConstants.TABLENAME, "*")); //No I18N
            DataObject localDO = DataAccess.get(localQuery);
            DataObject diffDO = localDO.diff(centralDO);
            OpManagerLogger.DISTOUT.log("CCMUtil :: mergeReceivedCentralizedConfig :: Diff DO: " + diffDO, 1); //No I18N
            // Re-initialization runs only after a non-empty diff is written, so an identical
            // payload causes neither a table write nor a handler reload.
            if (diffDO != null && !diffDO.isEmpty()) {
                DataAccess.update(diffDO);
                OpManagerLogger.DISTOUT.log("CCMUtil :: mergeReceivedCentralizedConfig :: Successfully applied CentralizedConfiguration diff from central.", 1); //No I18N
                CCHandler.getInstance().reInitializeCCHandler();
            } else {
                OpManagerLogger.DISTOUT.log("CCMUtil :: mergeReceivedCentralizedConfig :: No differences found in CentralizedConfiguration.", 1);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while merging CentralizedConfiguration from central: " + e.getMessage(), e); //No I18N
        }
    }
}
