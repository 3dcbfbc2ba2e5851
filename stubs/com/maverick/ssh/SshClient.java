// Stand-in for the licensed SSH client API's connection (no implementation: the connector refuses).
package com.maverick.ssh;

import java.io.IOException;

public interface SshClient {
    int authenticate(PasswordAuthentication auth) throws IOException;

    SshSession openSessionChannel() throws IOException;

    void disconnect();
}
