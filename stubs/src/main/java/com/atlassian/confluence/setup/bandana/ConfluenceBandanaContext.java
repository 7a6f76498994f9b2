/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.setup.bandana;

/** The global Bandana context (the only one the project uses). */
public class ConfluenceBandanaContext
{
    public ConfluenceBandanaContext()
    {
    }
}
