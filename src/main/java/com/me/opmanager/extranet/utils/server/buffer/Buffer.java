package com.me.opmanager.extranet.utils.server.buffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * A first-in first-out queue on disk. Entries are kept in the files BUF&lt;n&gt;.dmp of one folder,
 * each a serialized Vector; files are taken from the lowest number up, and the numbers are found
 * again from the folder on reopening, so the order holds across close and reopen.
 */
public abstract class Buffer {
    protected final File dir;
    // Files BUF<start> .. BUF<end - 1> are in use.
    protected long start;
    protected long end;

    protected Buffer(String dirName) {
        dir = new File(dirName);
        // The folder must exist before resetFileCounts lists it.
        dir.mkdirs();
        resetFileCounts();
    }

    /** Type 1 gives a BatchBuffer holding size objects per file, any other a NormalBuffer. */
    public static Buffer createBuffer(String dir, int size, int type) {
        return type == 1 ? new BatchBuffer(dir, size) : new NormalBuffer(dir);
    }

    public abstract boolean add(Object obj);

    public abstract boolean isEmpty();

    public abstract int getType();

    public abstract void close();

    /** Takes the oldest entry; null when nothing is stored. */
    public synchronized Object get() {
        while (start < end) {
            Vector v = read(start);
            if (v != null && !v.isEmpty()) {
                // Only one object is taken. The rest is written back under the same number, so
                // each get reads and rewrites the whole file.
                Object obj = v.remove(0);
                if (v.isEmpty()) {
                    drop();
                } else {
                    write(start, v);
                }
                return obj;
            }
            // An empty or unreadable file is deleted and the next number is tried.
            drop();
        }
        return null;
    }

    /** Finds the first and last file numbers in the folder again. */
    public synchronized void resetFileCounts() {
        long min = -1, max = -1;
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("BUF") && names[i].endsWith(".dmp")) {
                try {
                    // "BUF12.dmp" gives 12. Names with no number in between are skipped.
                    long n = Long.parseLong(names[i].substring(3, names[i].length() - 4));
                    min = (min == -1 || n < min) ? n : min;
                    max = (max == -1 || n > max) ? n : max;
                } catch (NumberFormatException e) {
                }
            }
        }
        // Gaps are not checked: files 3, 4 and 7 give start 3 and end 8. The missing 5 and 6 then
        // read as null and are dropped. An empty folder gives 0 and 0.
        start = min == -1 ? 0 : min;
        end = max == -1 ? 0 : max + 1;
    }

    protected File file(long n) {
        return new File(dir, "BUF" + n + ".dmp");
    }

    protected void drop() {
        // start moves on even when the delete fails. A file left behind is found again on the next
        // resetFileCounts.
        file(start++).delete();
    }

    protected boolean write(long n, Vector v) {
        // An existing file of that number is overwritten.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(n))))) {
            out.writeObject(v);
            return true;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Buffer :: cannot write " + file(n), e);
            return false;
        }
    }

    protected Vector read(long n) {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file(n))))) {
            // A file holding anything but a Vector fails the cast and is treated as unreadable.
            return (Vector) in.readObject();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Buffer :: dropping unreadable " + file(n), e);
            return null;
        }
    }
}
