// Stand-in for the host's polled data: what to collect from which agent, how often; its key is name, agent (lower case) and OID separated by tabs.
package com.adventnet.nms.poll;

import java.io.Serializable;
import java.util.Properties;

public class PolledData implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id, timeVal;
    private String name, agent, oid, dnsName, policyName, parentObj, protocol, webNMS;
    private boolean active = true, save = true, multiple;
    private int period = 300;

    public String getKey() {
        return name + "\t" + (agent == null ? null : agent.toLowerCase()) + "\t" + oid;
    }

    public Properties getProperties() {
        Properties p = new Properties();
        p.setProperty("id", String.valueOf(id));
        p.setProperty("timeVal", String.valueOf(timeVal));
        p.setProperty("active", String.valueOf(active));
        p.setProperty("period", String.valueOf(period));
        p.setProperty("isMultiplePolledData", String.valueOf(multiple));
        String[][] s = { { "name", name }, { "agent", agent }, { "oid", oid }, { "dnsName", dnsName }, { "policyName", policyName },
            { "parentObj", parentObj }, { "protocol", protocol }, { "webNMS", webNMS } };
        for (String[] kv : s) {
            if (kv[1] != null) {
                p.setProperty(kv[0], kv[1]);
            }
        }
        return p;
    }

    /** Sets the fields named by the keys (case-insensitive). */
    public void setProperties(Properties p) {
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            switch (key.toLowerCase()) {
                case "id": id = Long.parseLong(v); break;
                case "timeval": timeVal = Long.parseLong(v); break;
                case "active": active = Boolean.parseBoolean(v); break;
                case "period": period = Integer.parseInt(v); break;
                case "name": name = v; break;
                case "agent": agent = v; break;
                case "oid": oid = v; break;
                case "dnsname": dnsName = v; break;
                case "policyname": policyName = v; break;
                case "parentobj": parentObj = v; break;
                case "protocol": protocol = v; break;
                case "webnms": webNMS = v; break;
                case "ismultiplepolleddata": multiple = Boolean.parseBoolean(v); break;
                default: break;
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPolicyName() {
        return policyName;
    }

    public long getTimeVal() {
        return timeVal;
    }

    /** The server that polls it. */
    public String getWebNMS() {
        return webNMS;
    }

    public void setWebNMS(String webNMS) {
        this.webNMS = webNMS;
    }

    /** The performance graph group of the poll; no graph groups are kept here. */
    public String getGraphID() {
        return null;
    }

    public boolean getIsMultiplePolledData() {
        return multiple;
    }

    public void setIsMultiplePolledData(boolean multiple) {
        this.multiple = multiple;
    }

    /** Whether the change is stored as the poll's own (saved) change, which poll observers are told of. */
    public boolean getSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    private String ownerName = "";

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
