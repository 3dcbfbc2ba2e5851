/*
 * Rewrites old serialVersionUID values inside a Java-serialized byte stream and then deserializes
 * the result. readoldObject first passes the bytes through modifyStream. modifyStream walks them
 * one byte at a time, finds class descriptors by their marker bytes and swaps the 8-byte UID of
 * five named query classes when it holds a known old value. The patched copy is then read by an
 * ITOMObjectInputStream that has been given a fixed list of class and package names.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.util.NVProperties;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.StringUtils;
import org.w3c.dom.Document;

public class ItomUQDeserialization {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.distout");

    /**
     * Gets its result in two stages: the stream is rewritten in full, then a single readObject
     * call on the rewritten copy returns the top-level object. Any IOException from the rewrite,
     * including an unknown UID, reaches the caller before anything is deserialized.
     */
    public Object readoldObject(ByteArrayInputStream byteStream) throws IOException, ClassNotFoundException {

        // The rewrite must come before the object stream is built, because the UID in each class
        // descriptor is checked while readObject runs.
        final InputStream modifiedStream = this.modifyStream(byteStream);
        final ITOMObjectInputStream itomOis = new ITOMObjectInputStream(modifiedStream);
        // The list mixes plain class names, JVM array names such as those of int[] and char[], and
        // two dotted names with no class part.
        final String[] classNames = new String[]{
            Integer.class.getName(), Boolean.class.getName(), Number.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName(),
            new int[0].getClass().getName(), new char[0].getClass().getName(), new long[0].getClass().getName(), new boolean[0].getClass().getName(),
            new float[0].getClass().getName(), new double[0].getClass().getName(), WritableDataObject.class.getName(), UpdateQueryImpl.class.getName(),
            Criteria.class.getName(), Table.class.getName(), Column.class.getName(), Row.class.getName(), TableDefinition.class.getName(),
            Timestamp.class.getName(), UniqueValueHolder.class.getName(), Document.class.getName(), ColumnDefinition.class.getName(),
            PrimaryKeyDefinition.class.getName(), Certificate.class.getName(), NVProperties.class.getName(),
            OnDemandReportBuilder.class.getName(), OnDemandReportFilterObject.class.getName(), ReportParams.class.getName(),
            ReportParams.TimeObject.class.getName(), ReportParams.RangeObject.class.getName(), SelectQuery.class.getName(),
            SelectQueryImpl.class.getName(), StringBuilder.class.getName(), "com.adventnet.persistence.DataObject",
            "com.sun.org.apache.xerces.internal.dom", "com.adventnet.nms.eventdb"
        };
        // The names are handed over before readObject, so they are in place for the whole read.
        itomOis.setClassName(classNames);
        return itomOis.readObject();
    }

    // Copies the serialized stream, replacing the old serialVersionUIDs of known query classes with the current ones.
    private InputStream modifyStream(final ByteArrayInputStream byteStream) throws IOException {

        // The output never grows past the input, because every replacement keeps the same 8-byte
        // width. available() is taken before the reset below, so the buffer holds only the bytes
        // that were unread when the method was called.
        final byte[] outputBuf = new byte[byteStream.available()];
        int outputLength = 0;
        int byteCount = 0;
        // On a ByteArrayInputStream, reset goes back to the mark, which is position 0 unless mark
        // was called.
        byteStream.reset();
        final byte[] readBuf = new byte[1];
        // Starting at 0 means a leading 'r' is not taken as a descriptor, since no 's' or 'x' came
        // before it.
        byte previousByte = 0;
        while (byteStream.read(readBuf, 0, 1) != -1) {
            byteCount++;
            System.arraycopy(readBuf, 0, outputBuf, outputLength, 1);
            outputLength++;
            // A class descriptor ('r') following an object ('s') or end-of-block ('x') marker
            if (readBuf[0] == (byte) 'r' && (previousByte == (byte) 's' || previousByte == (byte) 'x')) {
                // In the serialization format, a class descriptor begins with the class name as a
                // 2-byte big-endian length followed by its bytes.
                final byte classNameLength[] = new byte[2];
                byteStream.read(classNameLength, 0, 2);
                System.arraycopy(classNameLength, 0, outputBuf, outputLength, 2);
                outputLength += 2;
                ByteBuffer byteToInt = ByteBuffer.wrap(classNameLength);
                // getShort is signed, so a length of 32768 or more comes out negative and fails
                // the check below. For example, bytes 0x00 0x26 give 38. Names of 200 bytes or
                // more are not read here and are left to the main loop.
                final int length = byteToInt.getShort();
                if (length > 0 && length < 200) {
                    final byte[] outName = new byte[length];
                    byteStream.read(outName, 0, length);
                    System.arraycopy(outName, 0, outputBuf, outputLength, length);
                    outputLength += length;
                    // Class names are ASCII, so UTF-8 decoding gives the same text as the stream's
                    // modified UTF-8.
                    final String outStr = StringUtils.newStringUtf8(outName);
                    // The 8 bytes right after the name are the descriptor's serialVersionUID, so
                    // each matching block reads exactly 8 bytes. The comparison ignores case.
                    if (outStr.equalsIgnoreCase("com.adventnet.ds.query.UpdateQueryImpl")) {
                        final long oldOUSUID = 1946717031040477342L;
                        final long newOUSUID = 43442366372077660L;
                        final byte[] longBytes = new byte[8];
                        byteStream.read(longBytes, 0, 8);
                        // BigInteger reads the 8 bytes as a big-endian two's-complement number,
                        // the same order ByteBuffer.putLong writes. For example, eight 0xFF bytes
                        // give -1.
                        final long longValue = new BigInteger(longBytes).longValue();
                        // An old UID is replaced by the new one in place, with the same 8 bytes of
                        // width. This leaves later positions in the stream unchanged.
                        if (longValue == oldOUSUID) {
                            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                            byteBuffer.putLong(newOUSUID);
                            System.arraycopy(byteBuffer.array(), 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                        } else if (longValue == newOUSUID) {
                            System.arraycopy(longBytes, 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                            LOGGER.log(Level.INFO, "ITOMUQDeserialization.modifyStream() :: Detected SUID :: {0} for class {1} is already updated.", new Object[]{longValue, outStr});
                        } else {
                            throw new IOException("Unexpected SUID");
                        }
                    }
                    // Same pattern for Criteria. The name blocks are independent, and at most one
                    // can match a given name.
                    if (outStr.equalsIgnoreCase("com.adventnet.ds.query.Criteria")) {
                        final long oldCSUID = 6758204501878316333L;
                        final long newCSUID = -1975632235835568619L;
                        final byte[] longBytes = new byte[8];
                        byteStream.read(longBytes, 0, 8);
                        final long longValue = new BigInteger(longBytes).longValue();
                        if (longValue == oldCSUID) {
                            ByteBuffer longValueBytes = ByteBuffer.allocate(8);
                            longValueBytes.putLong(newCSUID);
                            System.arraycopy(longValueBytes.array(), 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                        } else if (longValue == newCSUID) {
                            System.arraycopy(longBytes, 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                            LOGGER.log(Level.INFO, "ITOMUQDeserialization.modifyStream() :: Detected SUID :: {0} for class {1} is already updated.", new Object[]{longValue, outStr});
                        } else {
                            throw new IOException("Unexpected SUID");
                        }
                    }
                    // Same pattern for Table, with its own pair of old and new UIDs.
                    if (outStr.equalsIgnoreCase("com.adventnet.ds.query.Table")) {
                        final long oldTSUID = 3236810548067485744L;
                        final long newTSUID = 8606752790505210237L;
                        final byte[] longBytes = new byte[8];
                        byteStream.read(longBytes, 0, 8);
                        final long longValue = new BigInteger(longBytes).longValue();
                        if (longValue == oldTSUID) {
                            ByteBuffer longValueBytes = ByteBuffer.allocate(8);
                            longValueBytes.putLong(newTSUID);
                            System.arraycopy(longValueBytes.array(), 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                        } else if (longValue == newTSUID) {
                            System.arraycopy(longBytes, 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                            LOGGER.log(Level.INFO, "ITOMUQDeserialization.modifyStream() :: Detected SUID :: {0} for class {1} is already updated.", new Object[]{longValue, outStr});
                        } else {
                            throw new IOException("Unexpected SUID");
                        }
                    }
                    // Same pattern for Column. Its two UIDs are both negative, which BigInteger
                    // handles through sign extension.
                    if (outStr.equalsIgnoreCase("com.adventnet.ds.query.Column")) {
                        final long oldCLSUID = -5258668749405178799L;
                        final long newCLSUID = -1989098407084027698L;
                        final byte[] longBytes = new byte[8];
                        byteStream.read(longBytes, 0, 8);
                        final long longValue = new BigInteger(longBytes).longValue();
                        if (longValue == oldCLSUID) {
                            ByteBuffer longValueBytes = ByteBuffer.allocate(8);
                            longValueBytes.putLong(newCLSUID);
                            System.arraycopy(longValueBytes.array(), 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                        } else if (longValue == newCLSUID) {
                            System.arraycopy(longBytes, 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                            LOGGER.log(Level.INFO, "ITOMUQDeserialization.modifyStream() :: Detected SUID :: {0} for class {1} is already updated.", new Object[]{longValue, outStr});
                        } else {
                            throw new IOException("Unexpected SUID");
                        }
                    }
                    // Same pattern for SelectQueryImpl. A name that matches none of the five
                    // leaves its 8 UID bytes unread here, and the main loop copies them one at a
                    // time.
                    if (outStr.equalsIgnoreCase("com.adventnet.ds.query.SelectQueryImpl")) {
                        final long oldSQSUID = -2039471660200372869L;
                        final long newSQSUID = -7585334861316848966L;
                        final byte[] longBytes = new byte[8];
                        byteStream.read(longBytes, 0, 8);
                        final long longValue = new BigInteger(longBytes).longValue();
                        if (longValue == oldSQSUID) {
                            ByteBuffer longValueBytes = ByteBuffer.allocate(8);
                            longValueBytes.putLong(newSQSUID);
                            System.arraycopy(longValueBytes.array(), 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                        } else if (longValue == newSQSUID) {
                            System.arraycopy(longBytes, 0, outputBuf, outputLength, 8);
                            outputLength += 8;
                            LOGGER.log(Level.INFO, "ITOMUQDeserialization.modifyStream() :: Detected SUID :: {0} for class {1} is already updated.", new Object[]{longValue, outStr});
                        } else {
                            throw new IOException("Unexpected SUID");
                        }
                    }
                }
            }
            // Only bytes read by the single-byte loop update this value. After a descriptor has
            // been handled, the previous byte is still 'r', not the last byte of the name or UID.
            previousByte = readBuf[0];
        }
        // The returned stream reads the rewritten copy from position 0, and the caller's stream is
        // not used again.
        return new ByteArrayInputStream(outputBuf);
    }

}
