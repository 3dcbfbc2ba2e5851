// Stand-in for the host's SSH client key provider: the host holds no client licence key here (null).
package com.adventnet.cli.transport.ssh;

public class SSHMaverickConstants {
    public static String getMaverickClientLicense() {
        return null;
    }
}
