/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseType
{
    COMMERCIAL, ACADEMIC, EVALUATION, DEVELOPER
}
