/*
 * Does the same buffering as BufferDBHandler against NOC_BUFFER_DATA, but separates rows by
 * PROBE_NAME, taken from args[0], instead of by DATA_TYPE. Inserts serialize the Vector through
 * the inherited getStream, and single reads deserialize through getObjectData. getData(int,int)
 * returns an unexecuted SelectQuery ordered by ADDED_TIME for the caller to run. deleteData lowers
 * the inherited count, which the constructor seeds from getTotalDataCount through resetCount.
 */
package com.me.opmanager.itomee.fw.dbbuffer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class NOCBufferDBHandler extends EEDBHandler {

    /**
     * Every query in this class filters on this value, so handlers for different probes see
     * disjoint rows.
     */
    private String probeName = null;

    protected NOCBufferDBHandler(String[] args) {
        // Assigned before resetCount because getTotalDataCount filters on it; an empty args array
        // throws ArrayIndexOutOfBoundsException.
        probeName = args[0];
        resetCount();
    }

    /**
     * Returns false when serializing or inserting throws; the exception is printed.
     */
    public boolean addDataToDB(Vector inQ, String fileName) {
        DataObject dobj = null;
        try {
            dobj = new WritableDataObject();
            Row data = new Row(EEDBHandler.PROBE_BUFF_TABLE);

            // Insertion time; the paging query sorts on it ascending, so batches come back oldest
            // first.
            Timestamp timestamp = new Timestamp(new Date().getTime());
            data.set("ADDED_TIME", timestamp);
            data.set("DATA", getStream(inQ));
            data.set("PROBE_NAME", probeName);
            data.set("DATA_ID", fileName);
             dobj.addRow(data);
            DataAccess.add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null when reading or the Vector cast fails. Unlike the BufferDBHandler version, this
     * method does not check for an empty result.
     */
    public Object getData(String fileName) {
        Vector data = null;
        try {
            // This instance is replaced by the result of DataAccess.get below.
            DataObject dataObj = new WritableDataObject();
            SelectQuery selectQ = new SelectQueryImpl(new Table(EEDBHandler.PROBE_BUFF_TABLE));
            selectQ.addSelectColumn(new Column(EEDBHandler.PROBE_BUFF_TABLE, "*"));
            Criteria criteria = new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "DATA_ID"), fileName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "PROBE_NAME"), probeName, QueryConstants.EQUAL));
            selectQ.setCriteria(criteria);
            dataObj = DataAccess.get(selectQ);
            // With several matching rows only the first is read; if the stream is null,
            // readBytesFromStream catches the resulting exception and null is returned.
            InputStream dataStream = (InputStream) dataObj.getFirstValue(EEDBHandler.PROBE_BUFF_TABLE, "DATA");
            data=(Vector)getObjectData(dataStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
         return data;
    }

    public Object getData(int startIndex, int offSet) {
        SelectQuery selectQ = new SelectQueryImpl(new Table(EEDBHandler.PROBE_BUFF_TABLE));
        selectQ.addSelectColumn(new Column(EEDBHandler.PROBE_BUFF_TABLE, "*"));
        Criteria criteria = new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "PROBE_NAME"), probeName, QueryConstants.EQUAL);
        selectQ.setCriteria(criteria);
        selectQ.addSortColumn(new SortColumn(EEDBHandler.PROBE_BUFF_TABLE, "ADDED_TIME", true));
        // Only builds the query; the caller executes it, and the range applies after ordering by
        // ADDED_TIME.
        selectQ.setRange(new com.adventnet.ds.query.Range(startIndex, offSet));
        return selectQ;
    }

    public String getTableName() {
        return EEDBHandler.PROBE_BUFF_TABLE;
    }

    @Override
    public boolean deleteData(String fileName) {
        try {
            Criteria criteria = new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "DATA_ID"), fileName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "PROBE_NAME"), probeName, QueryConstants.EQUAL));
            // Removes every row with this DATA_ID for the probe, yet count then drops by exactly
            // one whatever the number deleted.
            DataAccess.delete(criteria);
            count.decrementAndGet();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public long getTotalDataCount() {
        long count = 0;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(new Table(EEDBHandler.PROBE_BUFF_TABLE));
            Column column = new Column(EEDBHandler.PROBE_BUFF_TABLE, "DATA_ID");
            // COUNT over DATA_ID for this probe, run on a connection fetched from RelationalAPI
            // and closed in finally.
            Column countCol = column.count();
            Criteria criteria = new Criteria(new Column(EEDBHandler.PROBE_BUFF_TABLE, "PROBE_NAME"), probeName, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(countCol);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                // The single aggregate row is cast to Integer; another numeric type throws, is
                // caught, and 0 is returned. This local count hides the inherited field.
                count = ((Integer) ds.getValue(1)).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try so a DataSet close failure cannot skip closing the
            // connection.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e2) {
            }
        }
        return count;
    }
}
