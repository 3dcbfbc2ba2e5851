// Stand-in for the licensed SSH client API's session channel (no implementation: the connector refuses).
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SshSession {
    boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, PseudoTerminalModes modes) throws IOException;

    boolean startShell() throws IOException;

    boolean executeCommand(String command) throws IOException;

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    InputStream getStderrInputStream() throws IOException;

    int exitCode();

    void close();
}
