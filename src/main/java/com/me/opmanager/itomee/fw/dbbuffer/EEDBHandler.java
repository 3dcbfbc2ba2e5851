/*
 * Base for buffer handlers that keep serialized Vector batches in a database table along with an
 * in-memory row count. createDBHandler picks the subclass by table name; subclasses supply the
 * table-specific insert, read, delete and count queries. This class does Java serialization in
 * both directions and the count-based restart in addData. count is seeded by resetCount from the
 * subclass constructor and then moved by addData and deleteData.
 */
package com.me.opmanager.itomee.fw.dbbuffer;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.admin.ShutDownServer;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base Buffer DB Handler
 * Extended by table specific Buffer implementations
 */
abstract public class EEDBHandler
{
    public static final String BUFF_TABLE="BUFFER_DATA";
    public static final String PROBE_BUFF_TABLE="NOC_BUFFER_DATA";
    /**
     * Changed by addData here and by each subclass's deleteData; AtomicLong makes each increment
     * and decrement atomic.
     */
    protected AtomicLong count= new AtomicLong(0) ;

    public static EEDBHandler createDBHandler(String table, String[] args){
        // A null table name throws NullPointerException from the string switch; any name other
        // than BUFF_TABLE, including PROBE_BUFF_TABLE, yields a NOCBufferDBHandler.
        switch (table) {
            case BUFF_TABLE:
                return new BufferDBHandler(args);
            case PROBE_BUFF_TABLE:
            default:
                return new NOCBufferDBHandler(args);
        }
    }

    public void resetCount(){
        // Overwrites count with the table's current row count; if that query fails the subclasses
        // return 0.
        count.set(getTotalDataCount());
    }

    /**
     * Once count reaches 100, every later add restarts the service. A failed insert returns false
     * and leaves count unchanged.
     */
    public boolean addData(Vector inQ, String fileName){
        boolean toRet=addDataToDB(inQ, fileName);
        if(toRet) {
            count.incrementAndGet();
        }
        // The threshold is tested even after a failed insert, so a failing add with count already
        // at 100 still restarts. Example: count 99 plus a successful insert gives 100 and triggers
        // a restart.
        if(count.get()>=100) {
            restartRegion();   
        }
        return toRet;
    }

    private void restartRegion() {
        ShutDownServer.restartService();
    }

    public abstract boolean addDataToDB(Vector inQ, String fileName);

    public abstract Object getData(String fileName);

    public abstract Object getData(int startIndex, int offSet);

    public abstract long getTotalDataCount();

    public abstract boolean deleteData(String fileName);

    public abstract String getTableName();


    /**
     * Get Object Data from InputStream
     * @param dataStream - InpuStream
     * @return - Object of data
     */
    public Object getObjectData(InputStream dataStream)
    {
        Object data=null;
        // A null or empty stream yields null bytes, and null is returned without deserializing.
        byte[] byteArray=readBytesFromStream(dataStream);
        if(byteArray!=null)
            try {
                ByteArrayInputStream bis=new ByteArrayInputStream(byteArray);
                ITOMObjectInputStream ois=new ITOMObjectInputStream(bis);
                // These names refer to the remote-communication DataObject imported here, not the
                // persistence DataObject used by the subclasses.
                String[] classNames={DataObject.class.getName(),Integer.class.getName(),Number.class.getName()};
                ois.setClassName(classNames);
                data=ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return data;
    }

    protected InputStream getStream(Object object) throws Exception
    {
        InputStream is=null;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Bytes are copied only after flush and close so the serialized form is complete; a
        // non-serializable element in the Vector makes writeObject throw to the caller.
        try(ObjectOutputStream oos=new ObjectOutputStream(baos))
        {
            oos.writeObject(object);
            oos.flush();
            oos.close();
            is=new ByteArrayInputStream(baos.toByteArray());
        }
        return is;
    }

    private byte[] readBytesFromStream(InputStream is)
    {
        ArrayList byteList= new ArrayList();
        try {
            int c;
            // Reads one byte at a time into boxed Bytes, then unboxes them into an array sized to
            // the number read.
            while( ( c = is.read() ) != -1 ) 
            {
                byteList.add(new Byte((byte) c));
            }
            if(byteList.isEmpty()){
                return null;
            }
            int size=byteList.size();
            byte[] bytes=new byte[size];
            for(int i=0;i<size;i++){
                bytes[i]=(Byte)byteList.get(i);
            }
            return bytes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
