package com.me.opmanager.extranet.utils.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.itomee.TwoRoles;

/**
 * Licence tests, each run against a freshly set up central.
 */
class LicenseQueryUtilTest {
    @BeforeEach
    void central() throws Exception {
        ProbeWire.central();
    }

    @Test
    void coldRegistrationQueuesTheLicenseForTheProbe() throws Exception {
        ProbeWire.register("probeLic");
        // A first registration records the default licence file name for the probe.
        assertEquals("AdventNetLicense.xml", ProbeWire.value("select LICENSEFILENAME from LicenseUpdateDetails where PROBEID = ?", "probeLic"));
    }

    /**
     * Licence delivery: the central's push (13) is taken by the probe's licence listener,
     * which downloads the licence from the central (its address and key read from the probe's
     * tables, over HTTP to the servlets in this JVM) and stores it; validation then refuses.
     */
    @Test
    void licencePushRunsTheProbesDownloadAgainstTheCentral() throws Exception {
        assertTrue(CentralOverHttp.register(CentralOverHttp.connect()));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        File stored = new File(PureUtils.rootDir + "temp_license" + File.separator + "AdventNetLicense.xml");
        // Removed first, so the isFile check below can only pass if this run's download wrote the
        // file.
        stored.delete();
        // Reading the stored data here leaves only the push queued below for the next read.
        SPPNOCHandler.getInstance().getStoredData(region);
        assertTrue(LicenseQueryUtil.getInstance().sendLicenseToProbe(region, "AdventNetLicense.xml"));
        // The first type-13 object is the licence push for this probe.
        DataObject push = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 13).get(0);

        // One database for both halves: the probe's own table holds only its key.
        TestDatabase.exec("delete from EEPIKDetails where REGIONID <> '" + region + "'");
        // Creating the listener registers it for type 13, which the next line checks.
        RegionalLicenseListener.getInstance();
        assertTrue(NOCServerCommAPI.getInstance().isNotificationTypeExist(13));
        RegionalLicenseListener.getInstance().setRequest(push);
        assertTrue(stored.isFile());
        // This property being "true" is how the test observes the refusal after the licence was
        // stored.
        assertEquals("true", System.getProperty("eelicense.download.dbstopped"));
        CentralOverHttp.release();
    }
}
