/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Plugin
{
    private final String key;
    private final PluginInformation pluginInformation;
    private final Map<String, ModuleDescriptor> moduleDescriptors = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile Date dateLoaded = new Date();

    public Plugin(String key, String version)
    {
        this.key = key;
        this.pluginInformation = new PluginInformation(version);
    }

    public String getKey()
    {
        return key;
    }

    /** {@code ENABLED} or {@code DISABLED}. */
    public String getPluginState()
    {
        return enabled ? "ENABLED" : "DISABLED";
    }

    public PluginInformation getPluginInformation()
    {
        return pluginInformation;
    }

    public ModuleDescriptor getModuleDescriptor(String moduleKey)
    {
        return moduleKey == null ? null : moduleDescriptors.get(moduleKey);
    }

    public Date getDateLoaded()
    {
        return dateLoaded;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** Host part. */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Host part. */
    public void setDateLoaded(Date dateLoaded)
    {
        this.dateLoaded = dateLoaded;
    }

    /** Host part: the descriptor must belong to this plugin. */
    public void addModuleDescriptor(ModuleDescriptor moduleDescriptor)
    {
        moduleDescriptors.put(moduleDescriptor.getKey(), moduleDescriptor);
    }
}
