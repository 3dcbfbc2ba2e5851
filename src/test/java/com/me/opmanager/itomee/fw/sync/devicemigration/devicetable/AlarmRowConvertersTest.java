/*
 * Checks that AlarmRowConverters.convertRow rewrites the poll ids in an alarm row's ENTITY and
 * ALARMCODE columns using the POLLIDMap passed in converterValues.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;

class AlarmRowConvertersTest {
    /** Poll ids that chain (101 to 202, 202 to 303) or hide in a longer id (10 in 1010) are each moved once. */
    @Test
    void eachIdOfAMovedAlarmIsReplacedOnceAndWhole() throws Exception {
        TestDatabase.use("probe");
        HashMap<String, Object> row = new HashMap<>();
        row.put("ENTITY", "101_202_1010");
        row.put("ALARMCODE", "THRESHOLD_101");
        HashMap<Object, Object> pollIds = new HashMap<>();
        pollIds.put(101L, 202L);
        pollIds.put(202L, 303L);
        pollIds.put(10L, 55L);
        HashMap<String, Object> converterValues = new HashMap<>();
        converterValues.put("oldPROBEID", 1L);
        converterValues.put("newPROBEID", 2L);
        converterValues.put("POLLIDMap", pollIds);

        // ENTITY and ALARMCODE are the columns given to convert.
        MickeyOrMap converted = AlarmRowConverters.convertRow(new MickeyOrMap(row, "Alert"), converterValues,
                new ArrayList<>(Arrays.asList("ENTITY", "ALARMCODE")), new ArrayList<>(), "Alert", "ENTITY", new MickeyOrMap(new HashMap(), "Alert"));

        // Traced for 101_202_1010: 101 becomes 202 and stops there, 202 becomes 303, and 1010 is
        // left as it is. Replacing one map entry after another would instead turn 101 into 303 and
        // the 10 inside 1010 into 55.
        assertEquals("202_303_1010", converted.get("ENTITY"));
        assertEquals("THRESHOLD_202", converted.get("ALARMCODE"));
    }
}
