/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory spaces by key. */
public class SpaceManager
{
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    /** The space, or null. */
    public Space getSpace(String key)
    {
        return key == null ? null : spaces.get(key);
    }

    /** Host part. */
    public void addSpace(Space space)
    {
        spaces.put(space.getKey(), space);
    }
}
