/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages.thumbnail;

public class CannotGenerateThumbnailException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CannotGenerateThumbnailException(String message)
    {
        super(message);
    }
}
