/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R>
{
    R handle(Response response) throws ResponseException;

    R credentialsRequired(Response response) throws ResponseException;
}
