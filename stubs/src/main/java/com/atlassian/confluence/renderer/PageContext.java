/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;

/** The page being rendered: its entity, space key and title, and a stack of render modes. */
public class PageContext
{
    private final ContentEntityObject entity;
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();

    public PageContext(ContentEntityObject entity)
    {
        this.entity = entity;
    }

    public ContentEntityObject getEntity()
    {
        return entity;
    }

    /** The key of the page's space, or null. */
    public String getSpaceKey()
    {
        if (entity instanceof AbstractPage && ((AbstractPage) entity).getSpace() != null)
        {
            return ((AbstractPage) entity).getSpace().getKey();
        }
        return null;
    }

    public String getPageTitle()
    {
        return entity == null ? null : entity.getTitle();
    }

    public synchronized void pushRenderMode(RenderMode renderMode)
    {
        renderModes.push(renderMode);
    }

    public synchronized void popRenderMode()
    {
        renderModes.pollFirst();
    }

    /** The render mode last pushed, or null. */
    public synchronized RenderMode getRenderMode()
    {
        return renderModes.peekFirst();
    }
}
