/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.HttpClientRequestFactory;
import com.atlassian.sal.api.net.Request;

public class ApplicationLinkRequestFactory
{
    private final ApplicationLink link;

    public ApplicationLinkRequestFactory(ApplicationLink link)
    {
        this.link = link;
    }

    /** A relative URL is taken below the link's RPC URL. */
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException
    {
        if (link.getAuthorisationUri() != null)
        {
            throw new CredentialsRequiredException("Credentials required for " + link.getDisplayUrl(), link.getAuthorisationUri());
        }
        String target = url;
        if (!url.contains("://"))
        {
            String base = link.getRpcUrl().toString();
            target = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
                    + (url.startsWith("/") ? url : "/" + url);
        }
        return new ApplicationLinkRequest(new HttpClientRequestFactory().createRequest(methodType, target));
    }
}
