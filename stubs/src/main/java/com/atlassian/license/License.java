/* Stand-in for the host API (Atlassian license), which no registry serves: only what the project calls. */
package com.atlassian.license;

public class License
{
    private final LicenseType licenseType;

    public License(LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }
}
