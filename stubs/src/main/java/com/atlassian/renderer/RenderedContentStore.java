/* Stand-in for the host API (Atlassian renderer), which no registry serves: only what the project calls. */
package com.atlassian.renderer;

/** No renderer runs here, so there are no render tokens to strip. */
public final class RenderedContentStore
{
    private RenderedContentStore()
    {
    }

    public static String stripTokens(String text)
    {
        return text;
    }
}
