/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class ConfluenceUser implements User
{
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUser(String name, String fullName, String email)
    {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getFullName()
    {
        return fullName;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
