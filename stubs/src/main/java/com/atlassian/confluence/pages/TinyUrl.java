/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages;

/** A short identifier for a page, made from its id. */
public class TinyUrl
{
    private final String identifier;

    public TinyUrl(AbstractPage page)
    {
        this.identifier = Long.toString(page.getId(), 36);
    }

    public String getIdentifier()
    {
        return identifier;
    }
}
