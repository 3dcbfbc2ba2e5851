// Stand-in for the licensed SSH client API's SSH2 settings (no implementation: the connector refuses).
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;
import java.io.IOException;

public interface Ssh2Context {
    String PUBLIC_KEY_SSHDSS = "ssh-dss";

    void enableFIPSMode() throws IOException;

    void setHostKeyVerification(HostKeyVerification hkv);

    void setPreferredPublicKey(String name) throws IOException;
}
