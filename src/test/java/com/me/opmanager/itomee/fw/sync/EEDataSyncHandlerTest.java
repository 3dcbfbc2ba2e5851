package com.me.opmanager.itomee.fw.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.OpmeeHandler;

class EEDataSyncHandlerTest
{
    private static final String ALERT = "insert into Alert (ENTITY, SOURCE, CATEGORY, SEVERITY) values ('syncdev_cpu', 'syncdev', 'Performance', 1)";

    /**
     * Job 26, the parts that run: startSync itself stops at its first handler on the host tables
     * this build lacks (Node, VENDORID, ...), so the central's request here carries only the alert
     * handler's view, built and stamped as sendDataToProbe does. The probe (role 2, request handed
     * to its session) compares it with its own alerts and answers with the difference (module 408,
     * captured from its queue); the central (role 1, reply handed to its back end) stores the report
     * in EEDiagnosticsReport, clears the alert missing on the probe, and generateReport writes the
     * workbook with that alert under the Alerts sheet.
     */
    @Test
    void probeAnswersWhatDiffersAndTheCentralStoresActsAndReports() throws Exception
    {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        long probeID = NOCServerCommAPI.getInstance().getProbeID();
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, MANAGED, STATUS, MOID, PROBEID) values "
                + "('syncdev', 'syncdev', 'Linux', 'true', 1, " + (probeID + 1) + ", " + probeID + ")");
        TestDatabase.exec(ALERT);
        OpmeeHandler.getInstance().reInitializeCache();
        EEDataSyncHandler handler = EEDataSyncHandler.getInstance();
        if (!SPPNOCHandler.getInstance().isNotificationTypeExist(408))
        {
            SPPNOCHandler.getInstance().registerForNotification(408, handler);
        }
        Map<String, Map> view = new HashMap<>();
        view.put(AlertSyncHandler.class.getName(), new AlertSyncHandler().getData(probeID));
        DataObject request = DataObjectUtil.getDataObject(view);
        Properties props = new Properties();
        props.put("requestID", String.valueOf(System.currentTimeMillis()));
        props.put("hasNextRequest", "false");
        request.setUserProperties(props);
        request.setRegionID(region);
        request.setNotificationType(408);
        request.setDataPriority(3);

        // The probe: its own database has no such alert.
        TestDatabase.exec("delete from Alert");
        NmsUtil.setServerRole(2);
        if (!NOCServerCommAPI.getInstance().isNotificationTypeExist(408))
        {
            NOCServerCommAPI.getInstance().registerForNotification(408, handler);
        }
        CentralOverHttp.drain(session);
        session.publish(request);
        DataObject[] reply = new DataObject[1];
        await(() -> (reply[0] = CentralOverHttp.take(session, 408)) != null);
        Map<Integer, List> alerts = (Map<Integer, List>) ((Map) reply[0].getObjectData()).get(AlertSyncHandler.class.getName());
        assertEquals(List.of("syncdev_cpu"), alerts.get(AlertSyncHandler.DELETE_ALERT_IN_CENTRAL));

        // The central: its alert again, then the probe's answer.
        TestDatabase.exec(ALERT);
        CentralOverHttp.deliver(reply[0]);
        await(() -> "5".equals(ProbeWire.value("select SEVERITY from Alert where ENTITY = ?", "syncdev_cpu")));
        assertTrue(ProbeWire.value("select Status from EEDiagnosticsReport where RegionID = ?", region).startsWith("Data received from Probe"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.generateReport(String.valueOf(probeID), null, response(out));
        XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("Alerts");
        assertNotNull(sheet);
        assertEquals("syncdev_cpu", sheet.getRow(1).getCell(0).getStringCellValue());
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            if (condition.call())
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 10 s");
    }

    /** A servlet response whose body goes to the given stream. */
    private static HttpServletResponse response(ByteArrayOutputStream out)
    {
        ServletOutputStream body = new ServletOutputStream()
        {
            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener listener)
            {
            }

            public void write(int b)
            {
                out.write(b);
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(EEDataSyncHandlerTest.class.getClassLoader(), new Class[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? body : null);
    }
}
