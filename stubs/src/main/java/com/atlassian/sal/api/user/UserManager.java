/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.user;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** In memory: no remote user and no administrators until the host part sets them. */
public class UserManager
{
    private volatile UserProfile remoteUser;
    private final Set<UserKey> admins = ConcurrentHashMap.newKeySet();

    public UserProfile getRemoteUser()
    {
        return remoteUser;
    }

    public boolean isAdmin(UserKey userKey)
    {
        return userKey != null && admins.contains(userKey);
    }

    /** Host part: the logged-in user, or null. */
    public void setRemoteUser(UserProfile remoteUser)
    {
        this.remoteUser = remoteUser;
    }

    /** Host part: makes the user an administrator. */
    public void addAdmin(UserKey userKey)
    {
        admins.add(userKey);
    }
}
