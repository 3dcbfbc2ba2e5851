/*
 * Stores, reads and deletes serialized Vector batches in the BUFFER_DATA table, tagging and
 * filtering every row by the DATA_TYPE value given at construction, so handlers with different
 * types see separate rows. addDataToDB serializes through the inherited getStream, and
 * getData(String) finds one row by DATA_ID and type and deserializes it through getObjectData.
 * deleteData removes rows and lowers the inherited count, which the constructor seeds from
 * getTotalDataCount through resetCount. getData(int,int) returns an unexecuted paging query rather
 * than rows.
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

/**
 * Buffer DB transaction class
 */
public class BufferDBHandler extends EEDBHandler
{
    /**
     * Filter value written to and matched against DATA_TYPE in every query of this class; set once
     * from args[0].
     */
    private String data_type = null;

    protected BufferDBHandler(String[] args)
    {
        // Must be assigned before resetCount, since getTotalDataCount filters on it; an empty args
        // array throws ArrayIndexOutOfBoundsException here.
        data_type=args[0];
        resetCount();
    }

    /**
     * Returns false when serializing or inserting the row throws; the exception is printed.
     */
    public boolean addDataToDB(Vector inQ, String fileName)
    {
        DataObject dobj = null;
        try {
            dobj = new WritableDataObject();
            Row data = new Row(EEDBHandler.BUFF_TABLE);

            // ADDED_TIME is the insertion time; getData(int,int) sorts on it ascending, so pages
            // come out oldest first.
            Timestamp timestamp = new Timestamp(new Date().getTime());
            data.set("ADDED_TIME", timestamp);
            data.set("DATA", getStream(inQ));
            data.set("DATA_TYPE", data_type);
            // DATA_ID is the caller's key; getData(String) and deleteData find rows by it together
            // with the type.
            data.set("DATA_ID", fileName);
            dobj.addRow(data);
            DataAccess.add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Object getData(String fileName)
    {
        // Stays null when no row matches or reading fails, so callers get null in both cases.
        Vector data=null;
        try {
            SelectQuery selectQ = new SelectQueryImpl(new Table(EEDBHandler.BUFF_TABLE));
            selectQ.addSelectColumn(new Column(EEDBHandler.BUFF_TABLE, "*"));
            Criteria criteria = new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_ID"), fileName, QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_TYPE"), data_type, QueryConstants.EQUAL));
            selectQ.setCriteria(criteria);
            DataObject dataObj = DataAccess.get(selectQ);
            if(!dataObj.isEmpty()){
                // Only the first row is read if several share DATA_ID and type; a deserialized
                // object that is not a Vector throws ClassCastException, caught below.
                InputStream dataStream = (InputStream) dataObj.getFirstValue(EEDBHandler.BUFF_TABLE, "DATA");
                data = (Vector) getObjectData(dataStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public Object getData(int startIndex, int offSet)
    {
        SelectQuery selectQ = new SelectQueryImpl(new Table(EEDBHandler.BUFF_TABLE));
        selectQ.addSelectColumn(new Column(EEDBHandler.BUFF_TABLE, "*"));
        Criteria criteria = new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_TYPE"), data_type, QueryConstants.EQUAL);
        selectQ.setCriteria(criteria);
        selectQ.addSortColumn(new SortColumn(EEDBHandler.BUFF_TABLE, "ADDED_TIME", true));
        // The query is only built and returned, not run; the caller executes it, and the window
        // applies after sorting by ADDED_TIME.
        selectQ.setRange(new com.adventnet.ds.query.Range(startIndex, offSet));  
        return selectQ;
    }

    public boolean deleteData(String fileName)
    {
        try
        {
            Criteria criteria = new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_ID"), fileName, QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_TYPE"), data_type, QueryConstants.EQUAL));
            DataAccess.delete(criteria);
            // count drops by one per successful call regardless of how many rows the criteria
            // matched, including none.
            count.decrementAndGet();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
	
    public String getTableName()
    {
        return EEDBHandler.BUFF_TABLE;
    }

    public long getTotalDataCount()
    {
        long count=0;
        Connection conn = null ;
        DataSet ds  = null;
        try
        {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(new Table(EEDBHandler.BUFF_TABLE));
            Column column = new Column(EEDBHandler.BUFF_TABLE, "DATA_ID");
            // Counts DATA_ID values of this type with one aggregate query on a connection taken
            // directly from RelationalAPI and closed in finally.
            Column countCol = column.count();
            Criteria criteria = new Criteria(new Column(EEDBHandler.BUFF_TABLE, "DATA_TYPE"), data_type, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(countCol);
            conn= relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while(ds.next())
            {
                // The aggregate is cast to Integer; any other type throws, is caught, and leaves
                // the result 0. This local count hides the inherited field.
                count=((Integer)ds.getValue(1)).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            // Each close has its own try so a failed DataSet close still lets the connection close
            // run.
            try {
                if(ds!=null){
                    ds.close();
                }
            } catch (Exception e2) {
            }
            try {
                if(conn!=null){
                    conn.close();                    
                }
            } catch (Exception e2) {
            }
        }
        return count;
    }

}
