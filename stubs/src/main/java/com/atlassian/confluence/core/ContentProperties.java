/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** String properties kept on one piece of content (in memory). */
public class ContentProperties
{
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** The value, or null. */
    public String getStringProperty(String key)
    {
        return key == null ? null : values.get(key);
    }

    /** A null value removes the property. */
    public void setStringProperty(String key, String value)
    {
        if (value == null)
        {
            values.remove(key);
        }
        else
        {
            values.put(key, value);
        }
    }
}
