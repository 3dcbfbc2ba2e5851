// Stand-in for the host's flow-analyzer install info: this server runs in working mode 0 (not a flow collector), so routing follows the server role.
package com.adventnet.netflow.dbutils;

public class NFInstallUtil {
    public static int getWorkingMode() {
        return 0;
    }
}
