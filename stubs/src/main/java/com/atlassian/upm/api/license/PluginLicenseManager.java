/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The host's app license store. This stand-in holds no license: every app is unpaid. */
public class PluginLicenseManager
{
    private final String pluginKey;

    public PluginLicenseManager(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    public Option<PluginLicense> getLicense()
    {
        return Option.none();
    }

    public String getPluginKey()
    {
        return pluginKey;
    }
}
