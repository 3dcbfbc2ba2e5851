// Stand-in for the licensed SSH client API's host key check callback.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;
import java.io.IOException;

public interface HostKeyVerification {
    boolean verifyHost(String hostName, SshPublicKey key) throws IOException;
}
