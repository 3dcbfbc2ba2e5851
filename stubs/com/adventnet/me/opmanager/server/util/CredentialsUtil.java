// Stand-in for the host's credential store: rows of the CredentialManager table, each credential's details kept as JSON in its DETAILS column.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class CredentialsUtil {
    private static final CredentialsUtil INSTANCE = new CredentialsUtil();

    public static CredentialsUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getCredentialManagerDOusingID(String id) throws Exception {
        return DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALID"), Long.valueOf(id), 0));
    }

    public DataObject getCredentialManagerDO(String name) throws Exception {
        return DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), name, 0));
    }

    /** The id of the named credential, -1 when there is none. */
    public long getCredentialID(String name) {
        try {
            DataObject dobj = getCredentialManagerDO(name);
            return dobj.isEmpty() ? -1 : ((Number) dobj.getFirstValue("CredentialManager", "CREDENTIALID")).longValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public List<String> getAllCredentialsID() throws Exception {
        List<String> ids = new ArrayList<>();
        for (Iterator it = DataAccess.get("CredentialManager", (Criteria) null).getRows("CredentialManager"); it.hasNext();) {
            ids.add(String.valueOf(((Row) it.next()).get("CREDENTIALID")));
        }
        return ids;
    }

    /** The stored details of the named credential as one row of the given table, its columns named after the detail keys. */
    public Row getOpStorCredentials(String type, String name) throws Exception {
        return detailRow("CommonCredential", name);
    }

    public Row detailRow(String table, String name) throws Exception {
        Row row = new Row(table);
        for (Map.Entry<String, Object> e : getDetails(name).toMap().entrySet()) {
            row.set(e.getKey().toUpperCase(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return row;
    }

    public DataObject detailDO(String table, String name) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(detailRow(table, name));
        return dobj;
    }

    public JSONObject getDetails(String name) throws Exception {
        DataObject dobj = getCredentialManagerDO(name);
        Object details = dobj.isEmpty() ? null : dobj.getFirstValue("CredentialManager", "DETAILS");
        return details == null ? new JSONObject() : new JSONObject(details.toString());
    }

    /** Adds or replaces the named credential; a new credential that comes with a CREDENTIALID (from central) keeps that id. */
    public void save(String name, String type, String description, Map details) throws Exception {
        DataObject dobj = getCredentialManagerDO(name);
        Row row = dobj.isEmpty() ? new Row("CredentialManager") : dobj.getFirstRow("CredentialManager");
        if (dobj.isEmpty() && details.get("CREDENTIALID") != null) {
            row.set("CREDENTIALID", Long.valueOf(String.valueOf(details.get("CREDENTIALID"))));
        }
        row.set("CREDENTIALNAME", name);
        row.set("TYPE", type);
        row.set("DESCRIPTION", description == null ? "" : description);
        row.set("ISCENTRALCRED", Boolean.valueOf(String.valueOf(details.getOrDefault("ISCENTRALCRED", "true"))));
        row.set("DETAILS", new JSONObject(details).toString());
        if (dobj.isEmpty()) {
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
    }

    public void delete(String name) throws Exception {
        DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), name, 0));
    }
}
