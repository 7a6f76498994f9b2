/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.net;

public interface NonMarshallingRequestFactory<T extends Request<?, ?>>
{
    T createRequest(Request.MethodType methodType, String url);
}
