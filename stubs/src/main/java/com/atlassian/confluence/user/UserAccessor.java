/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User preferences: a time zone per user name. A user without one (or no user) gets the time zone of
 * the global settings ({@link GeneralUtil#getGlobalSettings()}), else the JVM default.
 */
public class UserAccessor
{
    private final Map<String, TimeZone> timeZones = new ConcurrentHashMap<>();

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user)
    {
        return new ConfluenceUserPreferences(timeZoneOf(user));
    }

    public UserPreferences getUserPreferences(User user)
    {
        return new UserPreferences(timeZoneOf(user));
    }

    /** Host part: null removes the user's own time zone. */
    public void setTimeZone(User user, TimeZone timeZone)
    {
        if (timeZone == null)
        {
            timeZones.remove(user.getName());
        }
        else
        {
            timeZones.put(user.getName(), timeZone);
        }
    }

    private TimeZone timeZoneOf(User user)
    {
        TimeZone timeZone = user == null || user.getName() == null ? null : timeZones.get(user.getName());
        if (timeZone == null)
        {
            Settings settings = GeneralUtil.getGlobalSettings();
            timeZone = settings != null && settings.getTimeZone() != null
                    ? settings.getTimeZone()
                    : new TimeZone(java.util.TimeZone.getDefault());
        }
        return timeZone;
    }
}
