// Stand-in for the licensed SSH client API's transfer progress callback.
package com.maverick.sftp;

public interface FileTransferProgress {
    void started(long size, String remoteFile);

    boolean isCancelled();

    void progressed(long bytesSoFar);

    void completed();
}
