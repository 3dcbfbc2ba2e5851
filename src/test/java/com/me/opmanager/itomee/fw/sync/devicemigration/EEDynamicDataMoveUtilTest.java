package com.me.opmanager.itomee.fw.sync.devicemigration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.utils.server.FileHandler;

class EEDynamicDataMoveUtilTest {
    /** The last batch of a device's history could not be sent (this server does not send to a central): its resume files stay for the next start. */
    @Test
    void aBatchThatIsNotSentKeepsItsResumeFiles() throws Exception {
        TestDatabase.use("probe");
        NmsUtil.setServerRole(1);
        FileHandler.initializerForStaticBlock(1);
        HashMap<String, Object> deviceValues = new HashMap<>();
        deviceValues.put("MOID", new ArrayList<>(List.of(10000000101L)));
        deviceValues.put("toProbe", "probe-dst");
        HashMap<Long, Long> moids = new HashMap<>();
        moids.put(10000000101L, 20000000101L);
        HashMap<String, Object> converterValues = new HashMap<>();
        converterValues.put("MOIDMap", moids);

        EEDynamicDataMoveUtil.getInstance().sendDynamicRows(deviceValues, converterValues);

        assertTrue(new File(FileHandler.getFilePath("DeviceValues.dmp")).exists());
        assertTrue(new File(FileHandler.getFilePath("ConverterValues.dmp")).exists());
    }
}
