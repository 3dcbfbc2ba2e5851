// Stand-in for the host's backup restore tool: no restore runs here.
package jdbc;

public class RestoreBackup {
    public static volatile boolean restoreInProgress = false;
}
