/* Stand-in for the host API (Atlassian renderer), which no registry serves: only what the project calls. */
package com.atlassian.renderer.v2;

import com.atlassian.confluence.renderer.PageContext;

/** No wiki renderer: the markup is given back as it is. */
public class SubRenderer
{
    public String render(String wiki, PageContext context, RenderMode renderMode)
    {
        return wiki;
    }
}
