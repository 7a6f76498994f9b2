/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.plugin.descriptor.web;

/** Only passed through by the project. */
public interface WebInterfaceContext
{
}
