/* Stand-in for the host API (Atlassian core), which no registry serves: only what the project calls. */
package com.atlassian.core.filters;

import jakarta.servlet.http.HttpServletRequest;

/** The HTTP request of the current thread (null outside a request). */
public final class ServletContextThreadLocal
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private ServletContextThreadLocal()
    {
    }

    public static HttpServletRequest getRequest()
    {
        return REQUEST.get();
    }

    /** Host part: null clears the slot. */
    public static void setRequest(HttpServletRequest request)
    {
        if (request == null)
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set(request);
        }
    }
}
