/* Stand-in for the host API (Atlassian license), which no registry serves: only what the project calls. */
package com.atlassian.license;

public class LicenseType
{
    private final String newLicenseTypeName;

    /** E.g. {@code COMMERCIAL}, {@code DEVELOPER}. */
    public LicenseType(String newLicenseTypeName)
    {
        this.newLicenseTypeName = newLicenseTypeName;
    }

    public String getNewLicenseTypeName()
    {
        return newLicenseTypeName;
    }
}
