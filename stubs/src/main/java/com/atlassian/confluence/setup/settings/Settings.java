/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.TimeZone;

/** Global settings: base URL ({@code http://localhost:8090/confluence} unless set) and time zone (JVM default unless set). */
public class Settings
{
    private volatile String baseUrl = "http://localhost:8090/confluence";
    private volatile TimeZone timeZone = new TimeZone(java.util.TimeZone.getDefault());

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }
}
