/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.setup.settings;

/** Holds one {@link Settings}; the host part changes it through its setters. */
public class SettingsManager
{
    private final Settings globalSettings = new Settings();

    public Settings getGlobalSettings()
    {
        return globalSettings;
    }
}
