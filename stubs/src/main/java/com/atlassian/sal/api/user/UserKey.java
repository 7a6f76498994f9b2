/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey
{
    private final String id;

    public UserKey(String id)
    {
        this.id = Objects.requireNonNull(id, "id");
    }

    public String getStringValue()
    {
        return id;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof UserKey && ((UserKey) other).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
