// Stand-in for the host's thread-dump diagnostics: no dumps are written here; no-op.
package com.manageengine.opmanager.server.diagnostics;

public class GenerateThreadDump {
    private static final GenerateThreadDump INSTANCE = new GenerateThreadDump();

    public static GenerateThreadDump getInstance() {
        return INSTANCE;
    }

    public void generate(int count, int intervalSeconds) {
    }
}
