// Stand-in for the host's stand-alone persistence runner: the database server runs on its own here, so starting and stopping it do nothing.
package com.adventnet.persistence;

public class StandAlonePersistence {
    public void startServer() throws Exception {
    }

    public void stopDB() throws Exception {
    }

    public void runStandAlone() throws Exception {
        startServer();
    }
}
