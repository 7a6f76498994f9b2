/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.net;

/** Receives the response of {@link Request#execute}; the project passes lambdas. */
@FunctionalInterface
public interface ResponseHandler<T extends Response>
{
    void handle(T response) throws ResponseException;
}
