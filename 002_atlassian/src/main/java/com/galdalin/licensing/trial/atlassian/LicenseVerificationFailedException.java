package com.galdalin.licensing.trial.atlassian;

/** The license key failed signature or format verification. */
public class LicenseVerificationFailedException extends LicenseValidationException {

    public LicenseVerificationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
