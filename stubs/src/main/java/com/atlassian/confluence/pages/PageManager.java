/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory pages by space key and title. */
public class PageManager
{
    private final Map<String, Map<String, Page>> pages = new ConcurrentHashMap<>();

    /** The page, or null. */
    public Page getPage(String spaceKey, String title)
    {
        if (spaceKey == null || title == null)
        {
            return null;
        }
        Map<String, Page> space = pages.get(spaceKey);
        return space == null ? null : space.get(title);
    }

    /** Host part: adds (or replaces) a page; it must have a space and a title. */
    public void addPage(Page page)
    {
        pages.computeIfAbsent(page.getSpace().getKey(), k -> new ConcurrentHashMap<>()).put(page.getTitle(), page);
    }
}
