// Stand-in for the licensed SSH client API's socket transport: opens nothing (no SSH client here), so host, port and options are not kept.
package com.sshtools.net;

public class SocketTransport {
    public SocketTransport(String host, int port) {
    }

    public void setTcpNoDelay(boolean on) {
    }

    public void setSoTimeout(int timeout) {
    }
}
