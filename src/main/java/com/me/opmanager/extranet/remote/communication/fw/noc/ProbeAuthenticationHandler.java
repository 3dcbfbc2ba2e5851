/*
 * Keeps the keys that probes use to authenticate to this server. Per-region permanent keys are
 * loaded from the EEPIKDetails table into two in-memory maps, one keyed by region name and one by
 * managed-object ID. A rotating installation key is stored in the same table under the reserved
 * region name "installationKey", and short-lived temporary keys are held only in memory. The
 * lazily created singleton's constructor prepares a delete statement, loads the stored keys and,
 * on some server roles, sets a fresh installation key and starts a Timer that replaces it every
 * installationKeyTimePeriod milliseconds. generateProbeAuthKey writes a new key to both the cache
 * and the table and drops any temporary key for that region; deleteRegion removes both.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Provides Authentication functionality for probes
 *
 */
public class ProbeAuthenticationHandler {

    //Datastructure to store authentication key corresponding to RegionID of the probe
    private Map<String, ProbeAuthenticator> authKeys;
    //Datastructure to store  probe ID and region ID corresponding to authentication key for the probe's status update
    private Map<Long, ProbeAuthenticator> probeIDauthKeys;
    //Datastructure to store temporary auth keys with expiration times
    private Map<String, TemporaryAuthKeyEntry> temporaryAuthKeys;
    // map to maintain timers for each region ID
    private Map<String, Timer> temporaryKeyTimers;
    //Singleton object
    private static ProbeAuthenticationHandler authObject = null;
    /**
     * Created together in startPIKeyTimer and cancelled together in stopInstallationKeyTimer; both
     * stay null until startPIKeyTimer has run.
     */
    private Timer installationKeyTimer = null;
    private TimerTask installationKeyRegeneration = null;
    /**
     * Regeneration period in milliseconds, read from the EE_INSTALLATION_KEY_TIMER setting;
     * getInstallationKeyTimePeriod divides it by 60000 to report minutes.
     */
    private long installationKeyTimePeriod = -1;
    /**
     * Epoch-millisecond time of the next regeneration, set to now plus the period each time a key
     * is set; -1 means no key has been set, which getProbeKeyTimer treats as no countdown.
     */
    private long timeLeftForRegeneration = -1;
    /**
     * Handle for the prepared delete-by-REGIONID statement, obtained once here and fetched and
     * returned around each use in deleteRegion.
     */
    private int idToDeleteAuthKey = -1;
    /**
     * One table holds both the per-region probe keys and the single installation-key row.
     */
    private static String tableName = "EEPIKDetails";

    /**
     * Temporary auth keys expiration time in milliseconds (1 hour)
     */
    private static final long TEMPORARY_AUTH_KEY_EXPIRATION_TIME = 60 * 60 * 1000L;

    //Constructor
    private ProbeAuthenticationHandler() {
        // The order matters: the maps must exist before intializeAuthKey fills them, and the
        // period must be read before setInstallationKey uses it to compute the next regeneration
        // time.
        try {
            idToDeleteAuthKey = NmsUtil.relapi.getPreparedStatementID("Delete From "+tableName+" where REGIONID = ?");
            authKeys = new HashMap<>();
            probeIDauthKeys = new HashMap<>();
            temporaryAuthKeys = new HashMap<>();
            temporaryKeyTimers = new HashMap<>();
            // Long.parseLong throws if the setting is absent or not numeric, and the catch below
            // then skips every later setup step.
            installationKeyTimePeriod = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("EE_INSTALLATION_KEY_TIMER"));
            this.intializeAuthKey();
            if((NmsUtil.getServerRole() == 1) || (NFAEEUtil.getInstance().isReportingServer())) {
                if(!NmsUtil.isMSPCentral) {
                    this.setInstallationKey();
                    if(NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isNCMEE) {
                        // startPIKeyTimer schedules its first run at the timeLeftForRegeneration
                        // that setInstallationKey just computed, so it must come after that call.
                        this.startPIKeyTimer();
                    }
                }
            }
            deleteMigrationPropertyFile();
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //To get singleton object
    public static ProbeAuthenticationHandler getInstance() {
        // The first call builds the instance, which does database reads and may start a timer
        // thread.
        if(authObject == null) {
            authObject = new ProbeAuthenticationHandler();
        }
        return authObject;
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so every restart goes through startPIKeyTimer,
     * which creates a new one.
     */
    private void stopInstallationKeyTimer() {
        this.installationKeyRegeneration.cancel();
        this.installationKeyTimer.cancel();
    }

    /**
     * The new period takes effect at once: the key is regenerated and the countdown restarts from
     * now.
     */
    public void setInstallationKeyTimer(long timeInMillis) throws Exception {
        this.installationKeyTimePeriod = timeInMillis;
        this.regenerateProbeInstallationKey();
    }

    /**
     * The steps run as stop, set, start, so the new timer's first run falls one full period after
     * the new key was written.
     */
    public String regenerateProbeInstallationKey() throws Exception{
        this.stopInstallationKeyTimer();
        String apiKey = this.setInstallationKey();
        this.startPIKeyTimer();
        OpManagerLogger.DISTOUT.log("Probe Installation Key Regenerated Successfully", 3);
        return apiKey;
    }

    /**
     * Generates a key, then either inserts the installationKey row when none exists or overwrites
     * its AUTHKEY. Any exception is printed, and the method returns the key generated so far, or
     * "" if generation itself failed.
     */
    private String setInstallationKey() {
        String installationKey = "";
        try{
            installationKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            DataObject installationKeyDO = this.getInstallationKeyFromDB();
            if(installationKeyDO != null) {
                if(installationKeyDO.isEmpty()){
                    this.updateAuthDB("installationKey", installationKey);
                } else {
                    Row installationKeyRow = installationKeyDO.getRow(tableName);
                    installationKeyRow.set("AUTHKEY", installationKey);
                    installationKeyDO.updateRow(installationKeyRow);
                    DataAccess.update(installationKeyDO);
                }
            }

            if(NFAEEUtil.getInstance().isReportingServer()) {
                NFAEEUtil.getInstance().populateCentralInstallationKey(installationKey);
            }
            // For example, with a period of 86400000 ms set at time T, the next regeneration is at
            // T+86400000; both the timer and the UI countdown read this value.
            this.timeLeftForRegeneration = (System.currentTimeMillis() + this.installationKeyTimePeriod);
            this.updateApiKeyInUI();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return installationKey;
    }

    /**
     * Timer.schedule with a period uses fixed delay and starts at the given Date, or immediately
     * if that date has passed. Each run calls setInstallationKey, which also advances
     * timeLeftForRegeneration by one period.
     */
    private void startPIKeyTimer() {
        this.installationKeyTimer = new Timer("Opmee_PIKeyGenerator");
        this.installationKeyRegeneration = new TimerTask() {
            @Override
            public void run() {
                setInstallationKey();
                OpManagerLogger.DISTOUT.log("New Probe Installation Key Generated", 4);
            }
        };
        this.installationKeyTimer.schedule(installationKeyRegeneration, new Date(this.timeLeftForRegeneration), this.installationKeyTimePeriod);
    }

    public String getProbeKeyTimer() {
        // Returns null before any key is set or once the scheduled time has passed.
        if ((this.timeLeftForRegeneration != -1) && this.timeLeftForRegeneration >= System.currentTimeMillis()) {
            // Example: a difference of 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5
            // seconds, which is "01:02:05". Hours are not capped at 24, so 90000000 ms gives
            // "25:00:00".
            long difference = this.timeLeftForRegeneration - System.currentTimeMillis();
            long Hours = TimeUnit.MILLISECONDS.toHours(difference);
            long Minutes = TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference));
            long Seconds = TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference));
            return timerFormat(Hours) + ":" + timerFormat(Minutes) + ":" + timerFormat(Seconds);
        } else {
            return null;
        }
    }

    /**
     * Pads to two digits, so 5 becomes "05" and 12 stays "12"; values are never negative here
     * because the difference is at least 0.
     */
    private static String timerFormat(long value) {
        return value >= 10L ? "" + value : "0" + value;
    }

    /**
     * Pushes {"liveUpdateProbeInstallationKey":{"isRegenerated":true}} to each push session whose
     * HTTP session user holds enterpriseSettingsWrite. Only a flag is sent, never the key itself.
     */
    private void updateApiKeyInUI() {
        JSONObject json = new JSONObject();
        json.put("isRegenerated", true);
        Map<String, Session> sessionMap = PNSProvider.getAllSessions();
        Iterator sessionMapIte = sessionMap.values().iterator();
        while(sessionMapIte.hasNext()) {
            Session session = (Session)sessionMapIte.next();
            HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
            // The userId attribute must be a String that parses as a long.
            if(httpSession.getAttribute("userId") != null && ITOMAAAUtil.checkUserPermission(Long.parseLong((String)httpSession.getAttribute("userId")), "enterpriseSettingsWrite")) {
                JSONObject notifObj = new JSONObject();
                notifObj.put("liveUpdateProbeInstallationKey", json);
                PNSProvider.sendToSession(session, notifObj.toString());
            }
        }
    }

    public String getInstallationKeyTimePeriod(){
        // Integer division truncates, so 90000 ms reports "1 mins".
        return (this.installationKeyTimePeriod/60000) + " mins";
    }

    /**
     * Runs on every construction of the singleton; a failure to delete the file is printed and
     * ignored.
     */
    private void deleteMigrationPropertyFile () {
    		try {
        File file = new File (FileConstants.CONF_DIR + "MigrationKey.properties");
        if(file.exists()){
            file.delete();
        }
    		} catch (Exception e) {
    			e.printStackTrace ();
    		}
		
	}
    
    /**
     * Reads the database on every call, with no caching, so a key rotated by the timer is seen at
     * once; returns "" when there is no row or on error.
     */
    public String getInstallationKey() {
        String installationKey = "";
        try{
            DataObject installationKeyDO = this.getInstallationKeyFromDB();
            if(installationKeyDO != null && !(installationKeyDO.isEmpty())) {
                Row installationKeyRow = installationKeyDO.getRow(tableName);
                installationKey = (String)installationKeyRow.get("AUTHKEY");
                return installationKey;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return installationKey;
    }

    /**
     * Validadtes the Registered probes and initializes the Hashmap
     */
    private void intializeAuthKey() {
        // Each stored key row is joined to MANAGEDOBJECT, matching REGIONID to NAME, to get the
        // probe's MOID.
        String regionName = null;
        String authKey = null;
        Row eePIKRow = null;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            sq.addSelectColumn(new Column("MANAGEDOBJECT", "*"));
            sq.addJoin(new Join(tableName, "MANAGEDOBJECT", new String[] {
                    "REGIONID"
                }, new String[] {
                    "NAME"
                }, 2));
            DataObject dataObj = DataAccess.get(sq);

            if (!dataObj.isEmpty()) {
                // Any exception inside this loop is caught outside it, so the rows after the
                // failing one are not loaded.
                Iterator it = dataObj.getRows(tableName);
                while (it.hasNext()) {
                    eePIKRow = (Row)it.next();
                    regionName = (String)eePIKRow.get("REGIONID");
                    authKey = (String)eePIKRow.get("AUTHKEY");
                    // Rows with a null name or key are skipped, and for duplicates only the first
                    // row per region is kept.
                    if ((regionName == null) || (authKey == null) || authKeys.containsKey(regionName)) {
                        continue;
                    }
                    // The installation-key row shares the table but is not a probe and must not
                    // enter either map.
                    if(regionName.equals("installationKey")){
                        continue;
                    }
                    // Rows that fail the current region-name rules are logged and not cached, so
                    // those probes cannot authenticate by region key.
                    if (!isValidRegionID(regionName)) {
                        OpManagerLogger.DISTERR.fail("Skipping EEPIKDetails entry with an invalid region name : "
                            + regionName, null);
                        continue;
                    }
                    Row moidRow = dataObj.getRow("MANAGEDOBJECT", eePIKRow);
                    long probeID = (Long) moidRow.get("MOID");
                    ProbeAuthenticator pav = new ProbeAuthenticator(regionName, probeID, authKey);
                    authKeys.put(regionName, pav);
                    probeIDauthKeys.put(probeID, pav);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final Pattern REGION_ID_ALLOWED_CHARS = Pattern.compile("[\\p{L}\\p{N}_\\s]+");
    private static final int REGION_ID_MAX_LENGTH = 50;
    private static final int REGION_ID_MAX_LENGTH_NETFLOW_DE = 255;
    private static final Pattern REGION_ID_ALLOWED_CHARS_NETFLOW_DE = Pattern.compile("[\\p{L}\\p{N}.!:@#$\\s\\-_,]+");

    /**
     * Rejects null or blank names, names over 50 characters (255 when isNetFlowDE), names
     * containing "..", '/' or '\', and any character below 0x20. The whole name must then match
     * the allowed set: letters, digits, '_' and whitespace, plus . ! : @ # $ - , under NetFlowDE.
     * Because tab, CR and LF are below 0x20, the only whitespace that gets through is a space.
     * "Branch 01" passes; "a.b" passes only under NetFlowDE; "a..b" fails in both modes.
     */
    public static boolean isValidRegionID(String regionID) {
        if (regionID == null || regionID.trim().isEmpty())return false;
        if (regionID.length() > (NmsUtil.isNetFlowDE ? REGION_ID_MAX_LENGTH_NETFLOW_DE : REGION_ID_MAX_LENGTH)) {
            return false;
        }
        if(regionID.contains("..") || regionID.indexOf('/') != -1 || regionID.indexOf('\\') != -1)return false;
        for(int i = 0; i < regionID.length(); i++) {
            if(regionID.charAt(i) < 0x20)return false;
        }
        final Pattern allowedChars = NmsUtil.isNetFlowDE ? REGION_ID_ALLOWED_CHARS_NETFLOW_DE : REGION_ID_ALLOWED_CHARS;
        if (! allowedChars.matcher(regionID).matches())return false;
        return true;
    }

    /**
     * Returns null for an invalid name or an already registered region, so an existing key is
     * never reissued here. Any temporary key for the region is removed first.
     */
    public String generateProbeAuthKey(String regionId, boolean isEssentialMigration) {
        if (! isValidRegionID(regionId)) {
            OpManagerLogger.DISTERR.fail("Rejected auth-key generation for invalid region name : " + regionId, null);
            return null;
        }
        if(authKeys.containsKey(regionId)) {
            return null;
        }

        if(hasTemporaryAuthKey(regionId)) {
            OpManagerLogger.DISTOUT.log("Temporary auth key found for regionId: " + regionId + ". Removing before generating permanent auth key.", 3);
            removeTemporaryAuthKey(regionId);
        }
        String key = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        // For essential migration the key is returned without being cached or stored, so
        // validateAuthKey rejects it until updateAuthCache and updateAuthDB are called with it.
        if(isEssentialMigration) {
            return key;
        }

        updateAuthCache(regionId, key);
        updateAuthDB(regionId, key);
        return key;
    }

    /**
     * Adds an entry only when the region is absent, so this cannot replace an existing key. The
     * probe ID is the MoID that MODBUtil finds for the region name, and the same
     * ProbeAuthenticator goes into both maps.
     */
    public void updateAuthCache(String regionId, String authKey) {
        if (! isValidRegionID(regionId)) {
            return;
        }
        if(!authKeys.containsKey(regionId)) {
            long probeID = MODBUtil.getInstance().getMoID(regionId);
            ProbeAuthenticator pav = new ProbeAuthenticator(regionId, probeID, authKey);
            authKeys.put(regionId, pav);
            probeIDauthKeys.put(MODBUtil.getInstance().getMoID(regionId), pav);
        }
    }

    /**
     * Selects only the row whose REGIONID is the reserved name "installationKey".
     */
    private DataObject getInstallationKeyFromDB() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, "REGIONID"), "installationKey", 0));
        return DataAccess.get(sq);
    }

    /**
     * Always inserts a new row and never updates one; errors are printed and not reported to the
     * caller.
     */
    public void updateAuthDB(String regionId, String authKey) {
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row(tableName);

            row.set("REGIONID", regionId);
            row.set("AUTHKEY", authKey);

            dataObj.addRow(row);
            DataAccess.add(dataObj);
        } catch(Exception ex) {
            ex.printStackTrace();

        }
    }

    public Boolean validateAuthKey(String regionID, String authKey) {
        // An unknown region returns false.
        if(authKeys.containsKey(regionID)) {
            return authKeys.get(regionID).validateAuthKey(authKey);
        } else {
            return false;
        }

    }

    public Boolean validateInstallationKey(String authKey) {
        // An MSP central server never accepts the installation key.
        if(NmsUtil.isMSPCentral) {
            return false;
        }
        // The key is compared against the current database value, so rotation invalidates the old
        // key immediately.
        String installationKey = this.getInstallationKey();
        // No stored installation key means nothing can match
        if(installationKey == null || installationKey.isEmpty()) {
            return false;
        }
        return installationKey.equals(authKey);
    }

    public boolean validateAuthKey(long probeID, String authKey) {
        // An unknown probe ID is rejected.
        ProbeAuthenticator pav = probeIDauthKeys.get(probeID);
        // Both the probe ID and the key must match the cached entry.
        return (pav != null && pav.validateAuthKey(probeID, authKey));
    }

    public boolean isRegionExists(String regionID) {
        return authKeys.containsKey(regionID);
    }

    /**
     * Both cache entries are removed before the database delete, so they are gone even if the
     * delete fails; the wrapper is returned in finally on every path.
     */
    public void deleteRegion(String regionID) {
        authKeys.remove(regionID);
        probeIDauthKeys.remove(MODBUtil.getInstance().getMoID(regionID));
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = NmsUtil.relapi.fetchPreparedStatement(idToDeleteAuthKey);
            PreparedStatement stmtToDeleteRegion = wrapper.getPreparedStatement();
            stmtToDeleteRegion.setString(1, regionID);
            stmtToDeleteRegion.execute();
            OpManagerLogger.DISTOUT.log("Central server Authentication key for " + regionID + " was deleted", 3);
        } catch(Exception exp) {
            OpManagerLogger.DISTOUT.log("Central server Authentication key for " + regionID + " was not deleted", 3);
            exp.printStackTrace();
        } finally {
            NmsUtil.relapi.returnPreparedStatement(wrapper);
        }
}

    public String getAuthKeyForRegion(String regionID) {
        if(isRegionExists(regionID)) {
            return authKeys.get(regionID).authKey;
        }
        return null;
    }

    /**
     * Generates a temporary auth key for a specific regionId
     * The key will automatically expire after 1 hour
     *
     * @param regionId The region ID for which to generate the temporary auth key
     * @return The encrypted temporary auth key and the Base64 random key used to encrypt it
     */
    public String generateTemporaryAuthKey(String regionId) {
        // Returns a string of the form "<ciphertext>_<encryptionKey>", produced by
        // getEncryptedKey.
        if(regionId == null) {
            OpManagerLogger.DISTOUT.log("Cannot generate temporary auth key for null regionId", 3);
            return null;
        }

        // An existing entry is reused without a new expiry. Each call encrypts it with a fresh
        // random key, so the returned strings differ but decrypt to the same key.
        if(temporaryAuthKeys.containsKey(regionId)) {
            TemporaryAuthKeyEntry entry = temporaryAuthKeys.get(regionId);
            OpManagerLogger.DISTOUT.log("Temporary auth key already exists for regionId: " + regionId, 4);
            return getEncryptedKey(entry.getKey());
        }

        // Generate a new temporary auth key
        String temporaryKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        // The entry's constructor schedules its own expiry timer, so creating it is enough to make
        // it expire after TEMPORARY_AUTH_KEY_EXPIRATION_TIME.
        TemporaryAuthKeyEntry entry = new TemporaryAuthKeyEntry(temporaryKey, regionId);
        temporaryAuthKeys.put(regionId, entry);

        OpManagerLogger.DISTOUT.log("Generated new temporary auth key for regionId: " + regionId + " with 24 hour expiration for registration", 3);
        return getEncryptedKey(temporaryKey);
    }

    /**
     * A new Base64 key from getBase64RandomKey encrypts the key and is appended after '_', so the
     * receiver can split on that separator to decrypt.
     */
    private String getEncryptedKey(String key) {
        String encryptionKey = ITOMSecurityUtil.getInstance().getBase64RandomKey();
        return ITOMSecurityUtil.getInstance().encryptWithKey(encryptionKey, key) + "_" + encryptionKey;
    }

    /**
     * Schedules a timer to remove the temporary auth key after the specified expiration time
     *
     * @param regionId The region ID associated with the key
     * @param expirationTime The time in milliseconds when the key should expire
     */
    private void scheduleTemporaryKeyExpiration(final String regionId, long expirationTime) {
        // Cancelling any existing timer keeps at most one expiry timer, and so one timer thread,
        // per region.
        if(temporaryKeyTimers.containsKey(regionId)) {
            Timer existingTimer = temporaryKeyTimers.get(regionId);
            existingTimer.cancel();
            temporaryKeyTimers.remove(regionId);
        }

        Timer timer = new Timer("TemporaryAuthKeyExpiration-" + regionId);
        TimerTask expirationTask = new TimerTask() {
            @Override
            public void run() {
                temporaryAuthKeys.remove(regionId);
                temporaryKeyTimers.remove(regionId);
                OpManagerLogger.DISTOUT.log("Temporary auth key expired and removed for regionId: " + regionId, 3);
            }
        };

        // Runs once at the absolute expiry time and then removes both the key and its timer entry.
        timer.schedule(expirationTask, new Date(expirationTime));
        temporaryKeyTimers.put(regionId, timer);
    }

    /**
     * Validates if the provided key matches the temporary auth key for the regionId
     *
     * @param regionId The region ID to validate
     * @param tempKey The temporary auth key to validate
     * @return true if the key is valid and hasn't expired, false otherwise
     */
    public boolean validateTemporaryAuthKey(String regionId, String tempKey) {
        // Rejects every key on an MSP central server, and rejects null inputs.
        if(NmsUtil.isMSPCentral) {
            return false;
        }

        if(regionId == null || tempKey == null) {
            OpManagerLogger.DISTOUT.log("Cannot validate temporary auth key with null regionId or key", 3);
            return false;
        }

        if(!temporaryAuthKeys.containsKey(regionId)) {
            OpManagerLogger.DISTOUT.log("No temporary auth key found in cache for regionId: " + regionId, 4);
            return false;
        }

        TemporaryAuthKeyEntry entry = temporaryAuthKeys.get(regionId);
        // This check catches an expired key even if its timer has not fired yet. A key created at
        // 0 is rejected at 3600001 ms and removed.
        if(System.currentTimeMillis() > entry.getExpirationTime()) {
            OpManagerLogger.DISTOUT.log("Temporary auth key has expired for regionId: " + regionId, 3);
            removeTemporaryAuthKey(regionId);
            return false;
        }

        // The comparison is against the raw key, not the encrypted string handed out by
        // generateTemporaryAuthKey.
        boolean isValid = entry.getKey().equals(tempKey);
        if(isValid) {
            OpManagerLogger.DISTOUT.log("Temporary auth key validated successfully for regionId: " + regionId, 3);
        } else {
            OpManagerLogger.DISTOUT.log("Temporary auth key validation failed for regionId: " + regionId, 3);
        }

        return isValid;
    }

    /**
     * Removes a temporary auth key for the specified regionId
     *
     * @param regionId The region ID for which to remove the temporary auth key
     * @return true if the key was successfully removed, false otherwise
     */
    private boolean removeTemporaryAuthKey(String regionId) {
        // Cancels the region's timer as well, so no timer thread is left for a removed key;
        // returns false for null or an absent region.
        if(regionId == null) {
            return false;
        }

        if(temporaryAuthKeys.containsKey(regionId)) {
            temporaryAuthKeys.remove(regionId);

            if(temporaryKeyTimers.containsKey(regionId)) {
                Timer timer = temporaryKeyTimers.get(regionId);
                timer.cancel();
                temporaryKeyTimers.remove(regionId);
            }

            OpManagerLogger.DISTOUT.log("Removed temporary auth key for regionId: " + regionId, 3);
            return true;
        }

        return false;
    }

    /**
     * Checks if a temporary auth key exists for the specified regionId
     *
     * @param regionId The region ID to check
     * @return true if a temporary auth key exists, false otherwise
     */
    private boolean hasTemporaryAuthKey(String regionId) {
        // Checks presence only, not expiry.
        if(regionId == null) {
            return false;
        }

        if(temporaryAuthKeys.containsKey(regionId)) {
            return true;
        }

        return false;
    }

    /**
     * Holds one region's permanent key; the same instance is shared by authKeys and
     * probeIDauthKeys.
     */
    private class ProbeAuthenticator {

        private String regionID;
        private long probeID;
        private String authKey;

        public ProbeAuthenticator(String regionID, long probeID, String authKey) {
            this.regionID = regionID;
            this.probeID = probeID;
            this.authKey = authKey;
        }

        public Boolean validateAuthKey(String authKey) {
            if(this.authKey.equals(authKey)) {
                return true;
            }
            return null;

        }
        /**
         * Both the stored probe ID and the key must match; anything else returns false.
         */
        public boolean validateAuthKey(long probeID, String authKey) {
            if (this.probeID == probeID) {
                if (this.authKey.equals(authKey)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Override toString method to mask the authentication key in logs.
         *
         * @return masked string representation of the ProbeAuthenticator
         */
        @Override
        public String toString() {
            // Every instance prints as the same mask, so logs never show the region, ID or key.
            return "******";
        }
    }

    /**
     * Class representing a temporary authentication key entry with expiration time
     */
    private class TemporaryAuthKeyEntry {
        private String key;
        private String regionID;
        private long creationTime;
        private long expirationTime;

        /**
         * Creating an entry at time 1000 gives an expiry of 3601000 and immediately replaces the
         * region's expiry timer.
         */
        public TemporaryAuthKeyEntry(String key, String regionId) {
            this.key = key;
            this.regionID = regionId;
            this.creationTime = System.currentTimeMillis();
            this.expirationTime = creationTime + TEMPORARY_AUTH_KEY_EXPIRATION_TIME;
            scheduleTemporaryKeyExpiration(regionID, expirationTime);
        }

        public String getKey() {
            return key;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        /**
         * A strict greater-than, so the key is still valid at exactly expirationTime, the same as
         * in validateTemporaryAuthKey.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expirationTime;
        }

        @Override
        public String toString() {
            // Prints only the times and the expired flag, never the key.
            return "TemporaryAuthKeyEntry{" +
                   "creationTime=" + new Date(creationTime) +
                   ", expirationTime=" + new Date(expirationTime) +
                   ", expired=" + isExpired() +
                   '}';
        }
    }

}
