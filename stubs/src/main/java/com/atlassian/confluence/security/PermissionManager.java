/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

/** One switch answers every permission question; it starts on (everything permitted). */
public class PermissionManager
{
    private volatile boolean permitted = true;

    public boolean hasPermission(User user, Permission permission, Object target)
    {
        return permitted;
    }

    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate)
    {
        return permitted;
    }

    /** Host part: false denies everything. */
    public void setPermitted(boolean permitted)
    {
        this.permitted = permitted;
    }
}
