package com.me.opmanager.extranet.utils.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;

class LicenseQueryUtilTest
{
    @BeforeAll
    static void central() throws Exception
    {
        ProbeWire.central();
    }

    @Test
    void coldRegistrationQueuesTheLicenseForTheProbe() throws Exception
    {
        ProbeWire.register("probeLic");
        assertEquals("AdventNetLicense.xml", ProbeWire.value("select LICENSEFILENAME from LicenseUpdateDetails where PROBEID = ?", "probeLic"));
    }
}
