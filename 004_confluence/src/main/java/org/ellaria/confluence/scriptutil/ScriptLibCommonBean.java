/*
 * Holds a group of related settings as a mutable JavaBean. Each of its eight private fields has a
 * plain getter and setter that store and return the value unchanged, with no validation and no
 * coupling between fields. Fields keep Java's defaults (null references, false for the boolean)
 * until set, and nothing here checks that any field was filled before it is read.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.ellaria.confluence.macroutil.MacroInfo;

public class ScriptLibCommonBean {
    private MacroInfo macroInfo;
    private ProfileHelper profileHelper;
    private String parameterName;
    /**
     * Stays false unless setWantJson(true) is called.
     */
    private boolean wantJson;
    private PluginSettingsFactory pluginSettingsFactory;
    private String configKey;
    private String blacklistConfigKey;
    /**
     * The array is kept by reference. The setter stores the caller's array and the getter returns
     * that same array, so a change made through either side is seen by the other.
     */
    private String[] blacklistDomainValues;

    public MacroInfo getMacroInfo() {
        return macroInfo;
    }

    public void setMacroInfo(MacroInfo macroInfo) {
        this.macroInfo = macroInfo;
    }

    public ProfileHelper getProfileHelper() {
        return profileHelper;
    }

    public void setProfileHelper(ProfileHelper profileHelper) {
        this.profileHelper = profileHelper;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isWantJson() {
        return wantJson;
    }

    public void setWantJson(boolean wantJson) {
        this.wantJson = wantJson;
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getBlacklistConfigKey() {
        return blacklistConfigKey;
    }

    public void setBlacklistConfigKey(String blacklistConfigKey) {
        this.blacklistConfigKey = blacklistConfigKey;
    }

    public String[] getBlacklistDomainValues() {
        return blacklistDomainValues;
    }

    public void setBlacklistDomainValues(String[] blacklistDomainValues) {
        this.blacklistDomainValues = blacklistDomainValues;
    }
}
