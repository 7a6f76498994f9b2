/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.license;

/** Holds no host license unless the host part sets one; until then {@link #retrieve()} gives null. */
public class LicenseService
{
    private volatile HostLicense license;

    public HostLicense retrieve()
    {
        return license;
    }

    /** Host part (tests only). */
    public void setLicense(HostLicense license)
    {
        this.license = license;
    }
}
