// Stand-in for the host's smart-update settings: remembers the home and conf folder only.
package com.adventnet.tools.sum.common.util;

public class SUMUtil
{
    private static String sumHome, confDir;

    public static void setSUMHome(String home)
    {
        sumHome = home;
    }

    public static void setSmartConfDir(String dir)
    {
        confDir = dir;
    }
}
