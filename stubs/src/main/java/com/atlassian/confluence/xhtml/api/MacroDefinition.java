/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.xhtml.api;

/** A macro found in storage format: its name and plain-text body. */
public class MacroDefinition
{
    private final String name;
    private final String bodyText;

    public MacroDefinition(String name, String bodyText)
    {
        this.name = name;
        this.bodyText = bodyText;
    }

    public String getName()
    {
        return name;
    }

    public String getBodyText()
    {
        return bodyText;
    }
}
