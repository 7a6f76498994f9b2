/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings
{
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
