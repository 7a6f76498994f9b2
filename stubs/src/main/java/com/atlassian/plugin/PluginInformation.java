/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin;

public class PluginInformation
{
    private final String version;

    public PluginInformation(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }
}
