// Stand-in for the host's discovery rule engine: templates in DISCOVERYRULESTEMPLATE (a template received from central keeps central's DTID), rules read from the rule tables by the template's rule set.
package com.manageengine.opmanager.server.re.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONObject;

public class RuleAPI {
    private static Criteria dtid(String table, String dtId) {
        return new Criteria(new Column(table, "DTID"), Long.valueOf(dtId), 0);
    }

    /** The template, its rule-set mapping and the set's representation. */
    public static DataObject getREDetails(String dtId) throws Exception {
        DataObject dobj = DataAccess.get("DISCOVERYRULESTEMPLATE", dtid("DISCOVERYRULESTEMPLATE", dtId));
        DataObject mapping = DataAccess.get("DISCOVERYRULESMAPPING", dtid("DISCOVERYRULESMAPPING", dtId));
        dobj.append(mapping);
        if (!mapping.isEmpty()) {
            dobj.append(DataAccess.get("RULESETREPRESENTATION", new Criteria(new Column("RULESETREPRESENTATION", "SETID"),
                mapping.getFirstValue("DISCOVERYRULESMAPPING", "SETID"), 0)));
        }
        return dobj;
    }

    /** The rules of the template's rule set with their keys, operators and custom-field rules. */
    public static DataObject getRulesDO(String dtId) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        DataObject mapping = DataAccess.get("DISCOVERYRULESMAPPING", dtid("DISCOVERYRULESMAPPING", dtId));
        if (mapping.isEmpty()) {
            return dobj;
        }
        Object setId = mapping.getFirstValue("DISCOVERYRULESMAPPING", "SETID");
        for (String table : new String[] {"RULEDEFINITION", "CUSTOMFIELDRULEDEFINITION"}) {
            dobj.append(DataAccess.get(table, new Criteria(new Column(table, "SETID"), setId, 0)));
        }
        for (java.util.Iterator it = dobj.getRows("RULEDEFINITION"); it.hasNext();) {
            Object ruleId = ((Row) it.next()).get("RULEID");
            for (String table : new String[] {"RULEKEYS", "OPERATORS"}) {
                dobj.append(DataAccess.get(table, new Criteria(new Column(table, "RULEID"), ruleId, 0)));
            }
        }
        return dobj;
    }

    /** Stores the template with its rule/action JSON; a template from central takes central's DTID. */
    public static boolean addRuleEngine(JSONObject ruleAction) throws Exception {
        Row row = new Row("DISCOVERYRULESTEMPLATE");
        if (ruleAction.has("centralDTID")) {
            row.set("DTID", ruleAction.getLong("centralDTID"));
        }
        row.set("NAME", ruleAction.optString("templateName"));
        row.set("DESCRIPTION", ruleAction.optString("templateDesc"));
        row.set("RULESCOPE", ruleAction.optBoolean("isProbeProfile") ? "LOCAL" : "REMOTE");
        row.set("STATUS", "enable");
        row.set("RULEACTIONJSON", ruleAction.toString());
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        return true;
    }

    public static void deleteRuleEngine(String dtId) throws Exception {
        if (DataAccess.delete(dtid("DISCOVERYRULESTEMPLATE", dtId)) == 0) {
            throw new Exception("No rule engine with DTID " + dtId);
        }
        DataAccess.delete(dtid("DISCOVERYRULESMAPPING", dtId));
    }

    public static void changeStatusRuleEngine(String dtId, String status) throws Exception {
        com.adventnet.ds.query.UpdateQuery uq = new com.adventnet.ds.query.UpdateQueryImpl("DISCOVERYRULESTEMPLATE");
        uq.setUpdateColumn("STATUS", status);
        uq.setCriteria(dtid("DISCOVERYRULESTEMPLATE", dtId));
        if (DataAccess.update(uq) == 0) {
            throw new Exception("No rule engine with DTID " + dtId);
        }
    }
}
