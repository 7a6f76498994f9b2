/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.license;

public class LicenseHandler
{
    private final String serverId;

    public LicenseHandler(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerId()
    {
        return serverId;
    }
}
