package com.me.opmanager.extranet.remote.communication.fw;

import java.io.IOException;
import java.util.Vector;

import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

/**
 * Outbound queue of one probe: objects are gathered in batches of at most maxCache objects, each
 * batch kept as one file in dir until it is taken.
 */
public class DataObjectBuffer {
    private final BatchBuffer buffer;

    public DataObjectBuffer(String dir, int maxCache) {
        buffer = new BatchBuffer(dir, maxCache);
    }

    public void add(DataObject dataObject) throws IOException {
        // A failed store is turned into an IOException so the caller cannot miss it.
        if (!buffer.add(dataObject)) {
            throw new IOException("DataObjectBuffer :: could not store the data object");
        }
    }

    /** Writes the objects still held in memory to disk as a batch, so the next batch can take them. */
    public void transferData() {
        buffer.flush();
    }

    /** Takes the oldest stored batch off the disk; null when none is stored. */
    public Vector getNextBatch() {
        // The batch is removed from disk when taken, so it is handed out only once.
        return buffer.getBatch();
    }

    public void close() {
        buffer.close();
    }
}
