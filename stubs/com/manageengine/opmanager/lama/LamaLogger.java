// Stand-in for the host's log-archive logger: messages are dropped here.
package com.manageengine.opmanager.lama;

public class LamaLogger {
    public static void printLog(int level, String message) {
    }
}
