/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-memory global templates and space templates (by space key and name). */
public class PageTemplateManager
{
    private final List<PageTemplate> globalTemplates = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, PageTemplate>> spaceTemplates = new ConcurrentHashMap<>();

    public List<PageTemplate> getGlobalPageTemplates()
    {
        return new ArrayList<>(globalTemplates);
    }

    /** The template of that name in the space, or null. */
    public PageTemplate getPageTemplate(String name, Space space)
    {
        if (name == null || space == null)
        {
            return null;
        }
        Map<String, PageTemplate> templates = spaceTemplates.get(space.getKey());
        return templates == null ? null : templates.get(name);
    }

    /** Host part. */
    public void addGlobalPageTemplate(PageTemplate template)
    {
        globalTemplates.add(template);
    }

    /** Host part. */
    public void addPageTemplate(Space space, PageTemplate template)
    {
        spaceTemplates.computeIfAbsent(space.getKey(), k -> new ConcurrentHashMap<>()).put(template.getName(), template);
    }
}
