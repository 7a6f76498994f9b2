/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages.templates;

public class PageTemplate
{
    private final String name;
    private final String content;

    /** {@code content} is storage-format XHTML. */
    public PageTemplate(String name, String content)
    {
        this.name = name;
        this.content = content;
    }

    public String getName()
    {
        return name;
    }

    public String getContent()
    {
        return content;
    }
}
