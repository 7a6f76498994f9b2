/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;

public class SystemInformationService
{
    private final ConfluenceInfo confluenceInfo;

    public SystemInformationService(ConfluenceInfo confluenceInfo)
    {
        this.confluenceInfo = confluenceInfo;
    }

    public ConfluenceInfo getConfluenceInfo()
    {
        return confluenceInfo;
    }
}
