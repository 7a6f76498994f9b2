/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response
{
    int getStatusCode();

    String getStatusText();

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;

    boolean isSuccessful();
}
