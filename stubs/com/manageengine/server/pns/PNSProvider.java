// Stand-in for the host's web-socket push provider: no browser sessions are connected here; pushes are recorded for a check to read.
package com.manageengine.server.pns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.websocket.Session;

public class PNSProvider {
    public static final List<String> SENT = new CopyOnWriteArrayList<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    public static Map<String, Session> getAllSessions() {
        return SESSIONS;
    }

    public static void sendToAllConnectedSessions(String message) {
        SENT.add(message);
    }

    public static void sendToSession(Session session, String message) {
        SENT.add(message);
    }

    public static void sendToSessionByModule(String message, String module, String sessions) {
        SENT.add(message);
    }
}
