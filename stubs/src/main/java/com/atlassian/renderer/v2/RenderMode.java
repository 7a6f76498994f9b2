/* Stand-in for the host API (Atlassian renderer), which no registry serves: only what the project calls. */
package com.atlassian.renderer.v2;

/** Which rendering features are switched off, as bit flags. */
public class RenderMode
{
    private final long suppressedFlags;

    private RenderMode(long suppressedFlags)
    {
        this.suppressedFlags = suppressedFlags;
    }

    public static RenderMode suppress(long flags)
    {
        return new RenderMode(flags);
    }

    public long getSuppressedFlags()
    {
        return suppressedFlags;
    }
}
