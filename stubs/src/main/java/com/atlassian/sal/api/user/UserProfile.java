/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.user;

public class UserProfile
{
    private final UserKey userKey;
    private final String username;

    /** The user key is the user name. */
    public UserProfile(String username)
    {
        this.userKey = new UserKey(username);
        this.username = username;
    }

    public UserKey getUserKey()
    {
        return userKey;
    }

    public String getUsername()
    {
        return username;
    }
}
