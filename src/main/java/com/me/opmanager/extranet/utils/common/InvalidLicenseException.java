package com.me.opmanager.extranet.utils.common;

/**
 * Thrown by LicenseQueryUtil.applyLicense when a licence file cannot be applied.
 */
public class InvalidLicenseException extends Exception {
}
