// Stand-in for the licensed SSH client API's SCP client: no SSH client here, so every upload fails.
package com.sshtools.scp;

import com.maverick.sftp.FileTransferProgress;
import com.maverick.ssh.SshClient;
import java.io.IOException;

public class ScpClient {
    public ScpClient(SshClient ssh) {
    }

    public void put(String[] localFiles, String remoteDir, boolean recursive, FileTransferProgress progress) throws IOException {
        throw new IOException("The SSH client API is not available in this build");
    }
}
