/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory installed plugins by key. */
public class PluginAccessor
{
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public Plugin getPlugin(String key)
    {
        return key == null ? null : plugins.get(key);
    }

    /** The plugin when it is installed and enabled, else null. */
    public Plugin getEnabledPlugin(String key)
    {
        Plugin plugin = getPlugin(key);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    /** Host part. */
    public void addPlugin(Plugin plugin)
    {
        plugins.put(plugin.getKey(), plugin);
    }
}
