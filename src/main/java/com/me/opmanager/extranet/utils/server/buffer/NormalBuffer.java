package com.me.opmanager.extranet.utils.server.buffer;

import java.util.Vector;

/**
 * Writes every object at once to a file of its own, so nothing is held in memory.
 */
public class NormalBuffer extends Buffer {
    public NormalBuffer(String dir) {
        super(dir);
    }

    @Override
    public synchronized boolean add(Object obj) {
        // One object per file, numbered end.
        Vector v = new Vector(1);
        v.add(obj);
        // end moves on only after a successful write, so a failed add leaves no gap.
        if (!write(end, v)) {
            return false;
        }
        end++;
        return true;
    }

    @Override
    public synchronized boolean isEmpty() {
        return start >= end;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void close() {
    }
}
