/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler
{
    void handle(MacroDefinition macroDefinition);
}
