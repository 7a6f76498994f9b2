/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.user;

/** The logged-in user of the current thread (null when anonymous). */
public final class AuthenticatedUserThreadLocal
{
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal()
    {
    }

    public static ConfluenceUser get()
    {
        return USER.get();
    }

    /** Host part: null clears the slot. */
    public static void set(ConfluenceUser user)
    {
        if (user == null)
        {
            USER.remove();
        }
        else
        {
            USER.set(user);
        }
    }
}
