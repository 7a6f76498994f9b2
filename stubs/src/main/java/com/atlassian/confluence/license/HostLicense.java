/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.license;

import com.atlassian.extras.api.LicenseType;

/** The host's own license as {@link LicenseService#retrieve()} gives it. */
public class HostLicense
{
    private final LicenseType licenseType;

    public HostLicense(LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }
}
