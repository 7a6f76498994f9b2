/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin.web.api;

import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-memory web sections by location, in the order added. */
public class DynamicWebInterfaceManager
{
    private final Map<String, List<WebSectionModuleDescriptor>> sections = new ConcurrentHashMap<>();

    /** The sections at the location (an empty list when none). */
    public List<WebSectionModuleDescriptor> getSections(String location)
    {
        List<WebSectionModuleDescriptor> list = location == null ? null : sections.get(location);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Host part, e.g. {@code addSection("system.admin", descriptor)}. */
    public void addSection(String location, WebSectionModuleDescriptor section)
    {
        sections.computeIfAbsent(location, k -> new CopyOnWriteArrayList<>()).add(section);
    }
}
