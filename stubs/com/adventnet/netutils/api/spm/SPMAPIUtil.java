// Stand-in for the host's OpUtils switch-port API utility: a scan time in epoch milliseconds as date text (other text as is).
package com.adventnet.netutils.api.spm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SPMAPIUtil {
    public static String getCorrectDate(String millis) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis)));
        } catch (NumberFormatException e) {
            return millis;
        }
    }
}
