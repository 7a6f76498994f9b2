/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.net;

/**
 * An outgoing HTTP request. {@code T} is the request type itself (for chained calls), {@code RESP} the
 * response type handed to the handler. {@link HttpClientRequestFactory} makes working ones.
 */
public interface Request<T extends Request<?, ?>, RESP extends Response>
{
    enum MethodType
    {
        GET
    }

    /** Connection (and response) timeout in milliseconds. */
    T setConnectionTimeout(int connectionTimeout);

    T addHeader(String headerName, String headerValue);

    void execute(ResponseHandler<? super RESP> responseHandler) throws ResponseException;
}
