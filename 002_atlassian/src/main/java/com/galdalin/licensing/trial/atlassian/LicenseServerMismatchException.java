package com.galdalin.licensing.trial.atlassian;

/** The license key was issued for another server id. */
public class LicenseServerMismatchException extends LicenseValidationException {

    public LicenseServerMismatchException(String message) {
        super(message);
    }
}
