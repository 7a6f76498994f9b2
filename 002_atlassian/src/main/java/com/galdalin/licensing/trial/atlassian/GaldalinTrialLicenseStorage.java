/*
 * Reads, writes and removes one raw license string in the global plugin settings, looking the
 * settings up afresh on every call so nothing is cached between calls.
 */
package com.galdalin.licensing.trial.atlassian;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Keeps the raw Galdalin trial license key in the global plugin settings under one key.
 */
public class GaldalinTrialLicenseStorage {

    private final PluginSettingsFactory pluginSettingsFactory;
    private final String storageKey;

    public GaldalinTrialLicenseStorage(PluginSettingsFactory pluginSettingsFactory, String storageKey) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.storageKey = storageKey;
    }

    public String getRawLicense() {
        // The cast throws ClassCastException if something other than a String was stored under the
        // key.
        return (String) pluginSettingsFactory.createGlobalSettings().get(storageKey);
    }

    public void setRawLicense(String rawLicense) {
        pluginSettingsFactory.createGlobalSettings().put(storageKey, rawLicense);
    }

    public void clear() {
        pluginSettingsFactory.createGlobalSettings().remove(storageKey);
    }
}
