/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW,
    REMOVE
}
