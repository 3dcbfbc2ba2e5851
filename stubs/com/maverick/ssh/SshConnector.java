// Stand-in for the licensed SSH client API's connector: createInstance refuses as an unlicensed client does; no SSH client is written here.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import java.io.IOException;

public abstract class SshConnector {
    public static final int SSH2 = 2;

    public static SshConnector createInstance() throws IOException {
        throw new IOException(LicenseManager.isLicensed() ? "The SSH client API is not available in this build" : "The SSH client API is not licensed");
    }

    public abstract Ssh2Context getContext(int version) throws IOException;

    public abstract SshClient connect(SocketTransport transport, String user) throws IOException;
}
