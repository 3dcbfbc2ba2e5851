// Stand-in for the host's NetFlow collector state: not connected to a NetFlow central.
package com.adventnet.nfaee.util;

public class NFAEEConstants {
    public static boolean connected = false;
}
