// Stand-in for the host's web-socket client to central: no web-socket link exists here (reported failed); messages are recorded.
package com.manageengine.server.websocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NCProvider
{
    private static final NCProvider INSTANCE = new NCProvider();
    public static final List<Map> SENT = new CopyOnWriteArrayList<>();

    public static NCProvider getInstance()
    {
        return INSTANCE;
    }

    public boolean isWSConnectionFailed()
    {
        return true;
    }

    public void sendMessage(Map message)
    {
        SENT.add(message);
    }
}
