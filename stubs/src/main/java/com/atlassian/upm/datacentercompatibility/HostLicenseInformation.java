/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.datacentercompatibility;

/** Only passed through by the project. */
public interface HostLicenseInformation
{
}
