/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;

public final class GeneralUtil
{
    private static volatile String versionNumber = "9.2.0";

    private GeneralUtil()
    {
    }

    /** The settings of the component {@code settingsManager} in {@link ContainerManager}, or null. */
    public static Settings getGlobalSettings()
    {
        Object settingsManager = ContainerManager.getComponent("settingsManager");
        return settingsManager instanceof SettingsManager ? ((SettingsManager) settingsManager).getGlobalSettings() : null;
    }

    /** The host version, {@code 9.2.0} unless set. */
    public static String getVersionNumber()
    {
        return versionNumber;
    }

    /** Host part. */
    public static void setVersionNumber(String version)
    {
        versionNumber = version;
    }
}
