/* Stand-in for the host API (Bandana), which no registry serves: only what the project calls. */
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory key-value store shared by all callers (one global context). */
public class BandanaManager
{
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object getValue(ConfluenceBandanaContext context, String key)
    {
        return key == null ? null : values.get(key);
    }

    /** A null value removes the key. */
    public void setValue(ConfluenceBandanaContext context, String key, Object value)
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
