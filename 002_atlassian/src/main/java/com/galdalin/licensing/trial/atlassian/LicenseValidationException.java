package com.galdalin.licensing.trial.atlassian;

/** Thrown when a Galdalin trial license key is refused. */
public class LicenseValidationException extends Exception {

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
