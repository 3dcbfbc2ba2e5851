// Stand-in for the host's SMS module: no SMS cache to reload.
package com.adventnet.me.opmanager.server.sms;

public class SMSUtility
{
    private static final SMSUtility INSTANCE = new SMSUtility();

    public static SMSUtility getInstance()
    {
        return INSTANCE;
    }

    public void loadSMSCache()
    {
    }
}
