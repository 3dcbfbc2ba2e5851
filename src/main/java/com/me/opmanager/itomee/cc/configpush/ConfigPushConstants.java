/*
 * Gathers the shared literals of the config-push feature in one place: the registry file name, the
 * names of three tables and their columns, the allowed PUSH_TYPE, status, scope and restart
 * values, node identifiers, message keys, and millisecond timings. It holds no state and has no
 * behaviour; other code reads these fields to build table access, messages and comparisons.
 * Because every field is a static final constant initialised from a literal, Java copies each
 * value into the classes that use it at compile time, so changing a value here means recompiling
 * those classes. The timing values fit together: a handoff hold of 300_000 ms, or five minutes,
 * re-checked every 5_000 ms, allows at most 300_000 / 5_000 = 60 checks.
 */
package com.me.opmanager.itomee.cc.configpush;

/**
 * Table and column names, message keys, status/scope/type literals and timing
 * values used across the config-push feature.
 */
public final class ConfigPushConstants
{
    /**
     * The constructor is private and empty, so the class cannot be instantiated, and because the
     * class is final it cannot be subclassed either; the constants are reached only through static
     * access.
     */
    private ConfigPushConstants()
    {
    }

    // Registry file

    public static final String REGISTRY_FILE_NAME = "ConfigSyncRegistry.xml";

    /**
     * The leading dollar sign is part of the token's text and is not Java interpolation, so code
     * that searches for this token must match the full string "$OPMHOME".
     */
    public static final String OPM_HOME_TOKEN = "$OPMHOME";

    // Table and column names

    public static final String CONFIG_PUSH_TABLE               = "ConfigPush";
    public static final String CONFIG_PUSH_STATUS_TABLE        = "ConfigPushStatus";
    public static final String SERVICE_RESTART_ACTION_TABLE    = "ServiceRestartAction";

    public static final String COL_PUSH_ID                     = "PUSH_ID";
    public static final String COL_PUSH_TYPE                   = "PUSH_TYPE";
    public static final String COL_TARGET_NAME                 = "TARGET_NAME";
    public static final String COL_CONFIGURATION_DATA          = "CONFIGURATION_DATA";
    public static final String COL_RESTART_REQUIRED            = "RESTART_REQUIRED";
    public static final String COL_PUSH_SCOPE                  = "PUSH_SCOPE";
    public static final String COL_USERNAME                    = "USERNAME";
    public static final String COL_CREATED_TIME                = "CREATED_TIME";
    public static final String COL_SUCCESS_COUNT               = "SUCCESS_COUNT";
    public static final String COL_FAILURE_COUNT               = "FAILURE_COUNT";
    public static final String COL_INPROGRESS_COUNT            = "INPROGRESS_COUNT";

    public static final String COL_STATUS_ID                   = "STATUS_ID";
    public static final String COL_TARGET_IDENTIFIER           = "TARGET_IDENTIFIER";
    public static final String COL_STATUS                      = "STATUS";
    public static final String COL_ERROR_MESSAGE               = "ERROR_MESSAGE";
    public static final String COL_ACKNOWLEDGED_TIME           = "ACKNOWLEDGED_TIME";

    public static final String COL_RESTART_ACTION_ID           = "RESTART_ACTION_ID";
    public static final String COL_ACTION_TYPE                 = "ACTION_TYPE";
    public static final String COL_SCHEDULED_TIME              = "SCHEDULED_TIME";
    public static final String COL_TIME_ZONE                   = "TIME_ZONE";
    public static final String COL_RESTART_STATUS              = "RESTART_STATUS";
    public static final String COL_TRIGGERED_TIME              = "TRIGGERED_TIME";

    // PUSH_TYPE values

    public static final String PUSH_TYPE_FILE     = "FILE";
    /**
     * These type values are upper-case literals, and String.equals is case sensitive, so a value
     * of "file" would not match PUSH_TYPE_FILE.
     */
    public static final String PUSH_TYPE_DB       = "DB";

    /** File that INSERT is allowed to write. */
    public static final String INSERT_ALLOWED_FILE = "system_properties.conf";

    // Status values

    public static final String STATUS_PENDING     = "PENDING";
    public static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String STATUS_SUCCESS     = "SUCCESS";
    public static final String STATUS_FAILED      = "FAILED";

    // PUSH_SCOPE values

    public static final String SCOPE_ALL_PROBES                = "ALL_PROBES";
    /**
     * Scope values are plain strings with no enum behind them, so a scope outside these six
     * literals can only be caught by whatever code compares against them.
     */
    public static final String SCOPE_SPECIFIC_PROBES           = "SPECIFIC_PROBES";
    public static final String SCOPE_CENTRAL_AND_PROBES        = "CENTRAL_AND_PROBES";
    public static final String SCOPE_CENTRAL_AND_ALL_PROBES    = "CENTRAL_AND_ALL_PROBES";
    public static final String SCOPE_PROBE_LOCAL               = "PROBE_LOCAL";
    public static final String SCOPE_FRESH_PROBE_BASELINE      = "FRESH_PROBE_BASELINE";

    // Restart action values

    public static final String ACTION_RESTART_NOW              = "RESTART_NOW";

    /**
     * RESTART_PENDING has the same text as STATUS_PENDING, and RESTART_FAILED has the same text as
     * STATUS_FAILED. A stored "PENDING" or "FAILED" therefore does not by itself show whether it
     * is a restart state or a push status; only the column or key it came from tells them apart.
     */
    public static final String RESTART_NOT_REQUIRED            = "NOT_REQUIRED";
    public static final String RESTART_PENDING                 = "PENDING";
    public static final String RESTART_IN_PROGRESS             = "RESTART_IN_PROGRESS";
    public static final String RESTART_COMPLETED               = "COMPLETED";
    public static final String RESTART_FAILED                  = "FAILED";

    // Node identifiers

    public static final String NODE_OPM_PRIMARY      = "OPM_Primary";
    /**
     * The letter case of these identifiers is not uniform, as in OPM_DR_PRIMARY beside
     * OPM_DR_Secondary. Any comparison must use each value exactly as written here.
     */
    public static final String NODE_OPM_SECONDARY    = "OPM_Secondary";
    public static final String NODE_OPM_DR_PRIMARY   = "OPM_DR_PRIMARY";
    public static final String NODE_OPM_DR_SECONDARY = "OPM_DR_Secondary";

    // Message keys

    public static final String KEY_FILE_CONFIGS     = "fileConfigs";
    /**
     * Message keys are camelCase, while column names are upper case, so the same field has two
     * spellings: it is "targetName" in a message and "TARGET_NAME" in a table. Code that copies
     * data between the two forms has to map one to the other.
     */
    public static final String KEY_DB_CONFIGS       = "dbConfigs";
    public static final String KEY_TARGET_NAME      = "targetName";
    public static final String KEY_KEY_VALUES       = "keyValues";
    public static final String KEY_STATUS_ID        = "statusId";
    public static final String KEY_STATUS           = "status";
    public static final String KEY_PUSH_TYPE        = "pushType";
    public static final String KEY_TARGETS          = "targets";
    public static final String KEY_RESTART_REQUIRED = "restartRequired";
    public static final String KEY_NODE_IDENTIFIER  = "nodeIdentifier";
    public static final String KEY_ERROR_MESSAGE    = "errorMessage";
    /** Per-target defer-restart flag. */
    public static final String KEY_DEFER_RESTART    = "deferRestart";

    // Marker file name for applied PPM patches.
    public static final String PPM_APPLIED_MARKER = "ppm-applied.txt";

    // Property flagging that a patch requires a service restart.
    public static final String PROP_IS_PATCH_RESTART_REQUIRED = "isPatchRestartRequired";

    /** How long the FOS may hold a CC handoff while a ConfigPush is still active. */
    public static final long FOS_HOLD_MAX_WAIT_MILLIS   = 300_000L;

    /** How often to re-check for active ConfigPush rows during a handoff hold. */
    public static final long FOS_HOLD_POLL_INTERVAL_MILLIS = 5_000L;

    /** Delay before a service restart. */
    public static final long SERVICE_RESTART_DELAY_MILLIS  = 5_000L;
}
