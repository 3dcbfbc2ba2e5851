// Stand-in for the host's single-object delete task: deletes the named object with its sub-elements from the topology.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.DeleteDevices;

public class DeleteObject implements Runnable {
    private final String name;

    public DeleteObject(String name, String moID) {
        this.name = name;
    }

    public void run() {
        try {
            new DeleteDevices().delete(new String[] {name});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
