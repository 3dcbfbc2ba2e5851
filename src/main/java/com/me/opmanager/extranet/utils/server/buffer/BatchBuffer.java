package com.me.opmanager.extranet.utils.server.buffer;

import java.util.Vector;

/**
 * Gathers objects in memory and writes each full batch of size objects to one file; flush and
 * close write a partial batch too.
 */
public class BatchBuffer extends Buffer {
    private final int size;
    private Vector cache = new Vector();

    public BatchBuffer(String dir, int size) {
        super(dir);
        // A size below 1 is raised to 1, so each add then writes a file of its own.
        this.size = Math.max(1, size);
    }

    @Override
    public synchronized boolean add(Object obj) {
        cache.add(obj);
        // When the batch is full, the result is flush's. If that write fails the objects stay in
        // memory, and the next add retries with one more object.
        return cache.size() < size || flush();
    }

    /** Writes the objects held in memory as the newest batch file. */
    public synchronized boolean flush() {
        if (cache.isEmpty()) {
            return true;
        }
        // On a failed write neither end nor the cache changes, so nothing is lost or numbered
        // twice.
        if (!write(end, cache)) {
            return false;
        }
        end++;
        cache = new Vector();
        return true;
    }

    /** Objects on disk come first, then those still in memory. */
    @Override
    public synchronized Object get() {
        Object obj = super.get();
        return obj != null || cache.isEmpty() ? obj : cache.remove(0);
    }

    /** Takes the oldest batch file as a whole; null when no file is stored. */
    public synchronized Vector getBatch() {
        while (start < end) {
            Vector v = read(start);
            // The file is deleted even when unreadable or empty. Objects still in memory are not
            // returned here until flushed.
            drop();
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean isEmpty() {
        return start >= end && cache.isEmpty();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void close() {
        flush();
    }
}
