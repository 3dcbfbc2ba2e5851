package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Customers (sites) of the central server, table CustomerInfo, and the probes registered for
 * them, table CustomerToRegionalServerMap (REGIONALSERVERID is the probe's MOID, its start id).
 * Customer details are given as Properties with the keys CustomerID, CustomerName, Organisation,
 * ContactPerson and ContactEmail.
 */
public class CustomerHandler {
    private static final String SELECT = "SELECT ci.CUSTOMERID,ci.CUSTOMERNAME,ci.ORGANISATION,ci.CONTACTPERSON,ci.CONTACTEMAIL FROM CustomerInfo ci";
    /**
     * Finds the customer through its probe: the mapping row's REGIONALSERVERID is joined to the
     * probe's MOID and matched by the probe name.
     */
    private static final String BY_REGION = SELECT + " INNER JOIN CustomerToRegionalServerMap cm ON ci.CUSTOMERID=cm.CUSTOMERID"
            + " INNER JOIN ManagedObject mo ON cm.REGIONALSERVERID=mo.MOID WHERE mo.NAME=?";
    private static CustomerHandler handle = null;

    private CustomerHandler() {
    }

    /**
     * Lazy singleton. The method is synchronized so that concurrent first calls still build only
     * one instance.
     */
    public static synchronized CustomerHandler getInstance() {
        if (handle == null) {
            handle = new CustomerHandler();
        }
        return handle;
    }

    public Properties getCustomerInfo(long customerID) {
        return getCustomer(SELECT + " WHERE ci.CUSTOMERID=?", customerID);
    }

    /**
     * The name is a customer name (registration) or a probe name (probe mails); a customer of
     * that name is taken first, else the customer the probe of that name is mapped to.
     */
    public Properties getCustomerInfo(String name) {
        // A customer name wins over a probe name. isValidRegion keeps a new probe from taking a
        // customer's name, so both rarely match.
        Properties info = getCustomer(SELECT + " WHERE ci.CUSTOMERNAME=?", name);
        // Null when neither lookup matches. Also null when a query fails, because getCustomer logs
        // the error and returns null.
        return info != null ? info : getCustomer(BY_REGION, name);
    }

    public String getCustomerForRegion(String region) {
        Properties info = getCustomer(BY_REGION, region);
        return info == null ? null : info.getProperty("CustomerName");
    }

    public boolean doesCustomerExist(String customerName) {
        return exists("SELECT CUSTOMERID FROM CustomerInfo WHERE CUSTOMERNAME=?", customerName);
    }

    /**
     * A customer name must not be the name of a registered probe.
     */
    public boolean isValidCustomer(String customerName) {
        // A failed query counts as no match, so the name is then reported valid.
        return !exists("SELECT NAME FROM RegionalServerInfo WHERE NAME=?", customerName);
    }

    /**
     * A probe name must be neither a registered probe's nor a customer's name.
     */
    public boolean isValidRegion(String region) {
        return !exists("SELECT NAME FROM RegionalServerInfo WHERE NAME=?", region)
                && !doesCustomerExist(region);
    }

    /**
     * Returns the generated CUSTOMERID, or -1 when the row cannot be added.
     */
    public long addCustomer(String customerName, Properties info) {
        String query = "INSERT INTO CustomerInfo (CUSTOMERNAME,ORGANISATION,CONTACTPERSON,CONTACTEMAIL) VALUES (?,?,?,?)";
        // Generated keys are requested so that the new CUSTOMERID can be returned.
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, customerName);
            ps.setString(2, info.getProperty("Organisation"));
            ps.setString(3, info.getProperty("ContactPerson"));
            ps.setString(4, info.getProperty("ContactEmail"));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // Without a generated key the method falls through and returns -1, the same as
                    // a failure.
                    return rs.getLong(1);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to add the customer " + customerName, e);
        }
        return -1;
    }

    public void addCustomerToRegionalServerMap(long regionalServerID, long customerID) {
        // Failures are only logged; the caller gets no result to check.
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("INSERT INTO CustomerToRegionalServerMap (CUSTOMERID,REGIONALSERVERID) VALUES (?,?)")) {
            ps.setLong(1, customerID);
            ps.setLong(2, regionalServerID);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to map the DMS " + regionalServerID + " to the customer " + customerID, e);
        }
    }

    private Properties getCustomer(String query, Object value) {
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query)) {
            // setObject lets one helper serve both the numeric id and the name lookups.
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is used. With no ORDER BY, which row comes first among
                // several matches is not fixed.
                if (!rs.next()) {
                    return null;
                }
                Properties info = new Properties();
                // Must stay in the order of the SELECT columns; each key is read by position.
                String[] keys = {"CustomerID", "CustomerName", "Organisation", "ContactPerson", "ContactEmail"};
                for (int i = 0; i < keys.length; i++) {
                    String val = rs.getString(i + 1);
                    // NULL columns are left out, so getProperty returns null for them rather than
                    // an empty string.
                    if (val != null) {
                        info.setProperty(keys[i], val);
                    }
                }
                return info;
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to get the customer details for " + value, e);
        }
        return null;
    }

    private boolean exists(String query, String value) {
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                // Any row at all counts as existing.
                return rs.next();
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to check " + value, e);
        }
        return false;
    }
}
