/*
 * Checks that Buffer, for both type 0 and type 1, hands entries back first-in first-out and keeps
 * them across closing and reopening the same folder.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferTest {
    @Test
    void keepsFifoOrderAcrossCloseAndReopen(@TempDir Path dir) {
        // Each type gets its own folder, so the two runs cannot see each other's entries.
        for (int type : new int[] {0, 1}) {
            String folder = dir.resolve("type" + type).toString();
            Buffer buffer = Buffer.createBuffer(folder, 2, type);
            for (int i = 1; i <= 5; i++) {
                assertTrue(buffer.add("entry-" + i));
            }
            buffer.close();

            Buffer reopened = Buffer.createBuffer(folder, 2, type);
            // After one get, one add and a close, the next reopen must yield entry-2 through
            // entry-6. The consumed entry stays consumed, and the new one lands after entry-5.
            assertEquals("entry-1", reopened.get());
            reopened.add("entry-6");
            reopened.close();

            Buffer again = Buffer.createBuffer(folder, 2, type);
            for (int i = 2; i <= 6; i++) {
                assertEquals("entry-" + i, again.get(), "buffer type " + type);
            }
            // An emptied buffer answers null rather than throwing.
            assertNull(again.get());
            assertTrue(again.isEmpty());
        }
    }
}
