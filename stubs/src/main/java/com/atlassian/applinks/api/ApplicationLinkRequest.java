/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.HttpClientRequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public class ApplicationLinkRequest
{
    private final HttpClientRequestFactory.HttpClientRequest request;

    public ApplicationLinkRequest(HttpClientRequestFactory.HttpClientRequest request)
    {
        this.request = request;
    }

    public void setHeader(String name, String value)
    {
        request.addHeader(name, value);
    }

    /** A 401 answer goes to {@code credentialsRequired}, every other one to {@code handle}. */
    public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException
    {
        Response response = request.send();
        return response.getStatusCode() == 401
                ? responseHandler.credentialsRequired(response)
                : responseHandler.handle(response);
    }
}
