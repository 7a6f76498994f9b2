package com.galdalin.licensing.trial.atlassian;

/** The license key was issued for another app. */
public class LicenseAppMismatchException extends LicenseValidationException {

    public LicenseAppMismatchException(String message) {
        super(message);
    }
}
