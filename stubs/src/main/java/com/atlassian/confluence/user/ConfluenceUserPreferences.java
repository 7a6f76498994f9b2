/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

public class ConfluenceUserPreferences extends UserPreferences
{
    public ConfluenceUserPreferences(TimeZone timeZone)
    {
        super(timeZone);
    }
}
