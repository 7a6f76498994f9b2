/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

public class UserPreferences
{
    private final TimeZone timeZone;

    public UserPreferences(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }
}
