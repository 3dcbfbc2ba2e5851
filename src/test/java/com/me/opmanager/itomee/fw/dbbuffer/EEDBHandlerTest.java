/*
 * Runs EEDBHandler against both buffer tables in a probe test database. Rows are added under a
 * key, counted, read by name and by page, and deleted; a second row under a name already stored is
 * checked to be refused, with the handler's count field left unchanged.
 */
package com.me.opmanager.itomee.fw.dbbuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.TestDatabase;

class EEDBHandlerTest {
    @Test
    void storesReadsPagesAndDeletesRowsInBothTables() throws Exception {
        TestDatabase.use("probe");
        for (String table : new String[] {EEDBHandler.BUFF_TABLE, EEDBHandler.PROBE_BUFF_TABLE}) {
            // Scoped to key P1; the row added under P2 below must not reach it.
            EEDBHandler handler = EEDBHandler.createDBHandler(table, new String[] {"P1"});
            assertEquals(table, handler.getTableName());
            for (int i = 1; i <= 3; i++) {
                Vector<String> entry = new Vector<>();
                entry.add("entry-" + i);
                assertTrue(handler.addData(entry, "file" + i));
                // Keeps the three insert times a few milliseconds apart.
                Thread.sleep(5);
            }
            // Rows of another key stay out of this handler's view.
            EEDBHandler.createDBHandler(table, new String[] {"P2"}).addData(new Vector<>(), "file1");
            // Three, not four: the P2 row is excluded.
            assertEquals(3, handler.getTotalDataCount(), table);
            assertEquals("[entry-2]", String.valueOf(handler.getData("file2")), table);

            // getData(2, 2) yields a SelectQuery, run here with DataAccess; its two rows are
            // expected to start at file2.
            DataObject page = DataAccess.get((SelectQuery) handler.getData(2, 2));
            assertEquals(2, page.size(table), table);
            assertEquals("file2", page.getFirstValue(table, "DATA_ID"), table);

            assertTrue(handler.deleteData("file2"));
            assertNull(handler.getData("file2"), table);
            // After the delete, the name reads as null and only file1 and file3 remain.
            assertEquals(2, handler.getTotalDataCount(), table);
            // Reading a row, or a name with no row, leaves the count of stored rows as it is.
            assertEquals(2, handler.count.get(), table);
        }
    }

    /** A second row under a name already buffered is refused by the key; the caller is told so. */
    @Test
    void aRowThatCannotBeStoredIsReportedAsNotStored() throws Exception {
        TestDatabase.use("probe");
        for (String table : new String[] {EEDBHandler.BUFF_TABLE, EEDBHandler.PROBE_BUFF_TABLE}) {
            EEDBHandler handler = EEDBHandler.createDBHandler(table, new String[] {"P1"});
            assertTrue(handler.addData(new Vector<>(), "same"), table);
            // The duplicate name is reported as false rather than thrown, and the count keeps only
            // the first row.
            assertFalse(handler.addData(new Vector<>(), "same"), table);
            assertEquals(1, handler.count.get(), table);
        }
    }
}
