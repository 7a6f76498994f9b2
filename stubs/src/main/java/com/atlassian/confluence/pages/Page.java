/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public class Page extends AbstractPage
{
    private Page parent;

    public Page()
    {
    }

    /** Host part: a page titled {@code title} in {@code space}; add it to the PageManager to be found. */
    public Page(Space space, String title)
    {
        setSpace(space);
        setTitle(title);
    }

    public Page getParent()
    {
        return parent;
    }

    public void setParent(Page parent)
    {
        this.parent = parent;
    }
}
