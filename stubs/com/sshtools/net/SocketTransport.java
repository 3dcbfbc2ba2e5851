// Stand-in for the licensed SSH client API's socket transport: holds host, port and options; opens nothing (no SSH client here).
package com.sshtools.net;

public class SocketTransport
{
    private final String host;
    private final int port;
    private boolean tcpNoDelay;
    private int soTimeout;

    public SocketTransport(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void setTcpNoDelay(boolean on)
    {
        tcpNoDelay = on;
    }

    public void setSoTimeout(int timeout)
    {
        soTimeout = timeout;
    }
}
