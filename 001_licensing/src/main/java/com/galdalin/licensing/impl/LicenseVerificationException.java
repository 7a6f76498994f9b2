package com.galdalin.licensing.impl;

/**
 * Thrown when a license key is malformed, carries a wrong signature or misses a required field.
 */
public class LicenseVerificationException extends Exception
{

    public LicenseVerificationException(final String message)
    {
        super(message);
    }

    public LicenseVerificationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
