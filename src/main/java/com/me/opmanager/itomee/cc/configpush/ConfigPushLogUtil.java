package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central point that decides WHERE config-push log lines are written.
 *
 * <ul>
 *   <li><b>Normal mode</b> - failures go to {@code OpManagerLogger.DISTERR} and other lines
 *       to {@code OpManagerLogger.DISTOUT}.</li>
 *   <li><b>Upgrade mode</b> - everything is written via a {@code java.util} logger.
 *       {@link #error(String, Throwable)} logs with {@code Level.SEVERE} and
 *       {@link #debug(String)} / {@link #summary(String)} with {@code Level.INFO}.</li>
 * </ul>
 */
public final class ConfigPushLogUtil {

	// Logger used while upgrade mode is enabled.
	private static final Logger UPGRADE_LOGGER = Logger.getLogger("com.me.opmanager.itomee.cc.configpush");

	/**
	 * Volatile so that a switch made on one thread is seen by logging threads without locking.
	 */
	private static volatile boolean upgradeMode = false;

	private static final int ERROR_MESSAGE_MAX_LEN = 4000;

	private ConfigPushLogUtil() {
	}

	/** Routes all subsequent config-push log lines to the upgrade logger. */
	public static void enableUpgradeMode() {
		upgradeMode = true;
		// This line goes to the upgrade logger, so it is written even before any other call.
		UPGRADE_LOGGER.log(Level.INFO,
				"ConfigPushLogUtil :: upgrade mode enabled - config-push logs now route to the UpdateManager logs.");
	}

	public static boolean isUpgradeMode() {
		return upgradeMode;
	}

	/** Reason recorded as the config-push failure detail (truncated to ERROR_MESSAGE_MAX_LEN chars). */
	public static String failureReason(Throwable t) {
		// Never returns null. A blank message falls back to the exception's simple class name.
		if (t == null) {
			return "Unknown failure";
		}
		String msg = t.getMessage();
		if (msg == null || msg.trim().isEmpty()) {
			msg = t.getClass().getSimpleName();
		}
		// The result is at most 4000 chars; e.g. a 5000-char message keeps its first 4000.
		return msg.length() > ERROR_MESSAGE_MAX_LEN ? msg.substring(0, ERROR_MESSAGE_MAX_LEN) : msg;
	}

	/** Per-key detail - verbose. INFO in upgrade mode, level 4 in normal mode. */
	public static void debug(String message) {
		if (upgradeMode) {
			UPGRADE_LOGGER.log(Level.INFO, message);
		} else {
			OpManagerLogger.DISTOUT.log(message, 4);
		}
	}

	/** Summary lines. INFO in upgrade mode, level 1 in normal mode. */
	public static void summary(String message) {
		if (upgradeMode) {
			UPGRADE_LOGGER.log(Level.INFO, message);
		} else {
			OpManagerLogger.DISTOUT.log(message, 1);
		}
	}

	/** Failure lines. SEVERE in upgrade mode, DISTERR normally. */
	public static void error(String message, Throwable t) {
		if (upgradeMode) {
			UPGRADE_LOGGER.log(Level.SEVERE, message, t);
		} else {
			OpManagerLogger.DISTERR.fail(message, t);
		}
	}
}
