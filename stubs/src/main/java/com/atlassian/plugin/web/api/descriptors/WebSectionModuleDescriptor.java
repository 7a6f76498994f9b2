/* Stand-in for the host API (plugin system), which no registry serves: only what the project calls. */
package com.atlassian.plugin.web.api.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

public class WebSectionModuleDescriptor extends ModuleDescriptor
{
    public WebSectionModuleDescriptor(Plugin plugin, String key)
    {
        super(plugin, key);
    }
}
