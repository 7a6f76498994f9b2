package com.galdalin.licensing.trial.atlassian;

/** The license key has already expired. */
public class LicenseExpiredException extends LicenseValidationException {

    public LicenseExpiredException(String message) {
        super(message);
    }
}
