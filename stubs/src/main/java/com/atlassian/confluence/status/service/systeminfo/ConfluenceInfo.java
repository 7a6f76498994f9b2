/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.status.service.systeminfo;

public class ConfluenceInfo
{
    private final String supportEntitlementNumber;
    private final String serverId;
    private final String version;
    private final String baseUrl;

    public ConfluenceInfo(String supportEntitlementNumber, String serverId, String version, String baseUrl)
    {
        this.supportEntitlementNumber = supportEntitlementNumber;
        this.serverId = serverId;
        this.version = version;
        this.baseUrl = baseUrl;
    }

    public String getSupportEntitlementNumber()
    {
        return supportEntitlementNumber;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getVersion()
    {
        return version;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
}
