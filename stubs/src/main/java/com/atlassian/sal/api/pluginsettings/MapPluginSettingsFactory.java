/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory global settings shared by every caller of one factory. */
public class MapPluginSettingsFactory implements PluginSettingsFactory
{
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings()
    {
        return new PluginSettings()
        {
            public Object get(String key)
            {
                return values.get(key);
            }

            public Object put(String key, Object value)
            {
                return value == null ? values.remove(key) : values.put(key, value);
            }

            public Object remove(String key)
            {
                return values.remove(key);
            }
        };
    }
}
