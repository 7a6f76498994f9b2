/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import java.net.URI;

/** A link to another application. Requests go over plain HTTP to the RPC URL. */
public class ApplicationLink
{
    private final URI displayUrl;
    private final URI rpcUrl;
    private volatile URI authorisationUri;

    public ApplicationLink(URI displayUrl, URI rpcUrl)
    {
        this.displayUrl = displayUrl;
        this.rpcUrl = rpcUrl;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
    {
        return new ApplicationLinkRequestFactory(this);
    }

    public URI getRpcUrl()
    {
        return rpcUrl;
    }

    public URI getDisplayUrl()
    {
        return displayUrl;
    }

    public URI getAuthorisationUri()
    {
        return authorisationUri;
    }

    /** Host part: when set, creating a request fails with {@link CredentialsRequiredException} naming this URI. */
    public void setAuthorisationUri(URI authorisationUri)
    {
        this.authorisationUri = authorisationUri;
    }
}
