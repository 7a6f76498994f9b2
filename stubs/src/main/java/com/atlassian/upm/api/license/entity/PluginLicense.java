/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** An app license as the host reports it; the project never implements it (only tests do). */
public interface PluginLicense
{
    boolean isEvaluation();

    boolean isValid();

    Option<LicenseError> getError();

    Option<String> getSupportEntitlementNumber();

    LicenseType getLicenseType();
}
