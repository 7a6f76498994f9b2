/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

import java.net.URI;

public class CredentialsRequiredException extends ResponseException
{
    private static final long serialVersionUID = 1L;

    private final URI authorisationUri;

    public CredentialsRequiredException(String message, URI authorisationUri)
    {
        super(message);
        this.authorisationUri = authorisationUri;
    }

    /** The URI where the user grants access; the callback is given back when the link named none. */
    public URI getAuthorisationURI(URI callback)
    {
        return authorisationUri != null ? authorisationUri : callback;
    }
}
