// Stand-in for the host's DataObject-to-JSON converter: {"Table": [{"COLUMN": value, ...}, ...], ...}.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Do2JsonConverter {
    private Do2JsonConverter() {
    }

    public static String getJsonString(DataObject dobj) throws DataAccessException {
        JSONObject json = new JSONObject();
        for (Object table : dobj.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dobj.getRows((String) table); it.hasNext();) {
                Row r = it.next();
                JSONObject o = new JSONObject();
                for (Object c : r.getColumns()) {
                    o.put((String) c, r.get((String) c) == null ? JSONObject.NULL : r.get((String) c));
                }
                rows.put(o);
            }
            json.put((String) table, rows);
        }
        return json.toString();
    }
}
