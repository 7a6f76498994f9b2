/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError
{
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
