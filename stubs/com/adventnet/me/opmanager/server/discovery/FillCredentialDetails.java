// Stand-in for the host's credential editor: adds, updates and deletes credentials in the CredentialsUtil store and gives their details as rows of the host's detail tables.
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Properties;

public class FillCredentialDetails {
    private final CredentialsUtil store = CredentialsUtil.getInstance();

    /** True when no credential has this name yet. */
    public boolean checkName(String name) {
        return store.getCredentialID(name) == -1;
    }

    public void updateCredentials(Properties props, String operation) throws Exception {
        store.save(props.getProperty("credentialName"), props.getProperty("credentialType"), props.getProperty("description"), props);
    }

    public void delete(String[] names) throws Exception {
        for (String name : names) {
            store.delete(name);
        }
    }

    public DataObject getSnmpDO(String name) throws Exception {
        return store.detailDO("SnmpCredentialDetails", name);
    }

    public DataObject getSnmpV3DO(String name) throws Exception {
        DataObject dobj = store.detailDO("SNMPV3CREDENTIALDETAILS", name);
        Row row = dobj.getFirstRow("SNMPV3CREDENTIALDETAILS");
        row.set("AUTHPASSWORD", row.get("AUTHPWD"));
        row.set("PRIVPASSWORD", row.get("PRIVPWD"));
        return dobj;
    }

    public DataObject getWinDO(String name) throws Exception {
        return store.detailDO("CommonCredential", name);
    }

    public DataObject getLinDO(String name) throws Exception {
        DataObject dobj = store.detailDO("LinuxPromptDetails", name);
        Row row = dobj.getFirstRow("LinuxPromptDetails");
        row.set("TIMEOUT", row.get("CLITIMEOUT"));
        return dobj;
    }
}
