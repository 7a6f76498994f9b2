/* Stand-in for the host API (Atlassian extras), which no registry serves: only what the project calls. */
package com.atlassian.extras.api;

/** Type of the host's own license. */
public enum LicenseType
{
    COMMERCIAL,
    DEVELOPER,
    TESTING
}
