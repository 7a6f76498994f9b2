/* Stand-in for the host API (Atlassian user), which no registry serves: only what the project calls. */
package com.atlassian.user;

public interface User
{
    String getName();

    String getFullName();

    String getEmail();
}
