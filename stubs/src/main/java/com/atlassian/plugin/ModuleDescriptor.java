/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin;

/** A module of a plugin, known by its key. */
public class ModuleDescriptor
{
    private final Plugin plugin;
    private final String key;

    public ModuleDescriptor(Plugin plugin, String key)
    {
        this.plugin = plugin;
        this.key = key;
    }

    public String getPluginKey()
    {
        return plugin.getKey();
    }

    public String getKey()
    {
        return key;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }
}
