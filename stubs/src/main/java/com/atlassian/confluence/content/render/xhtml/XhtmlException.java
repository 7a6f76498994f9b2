/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XhtmlException(String message)
    {
        super(message);
    }

    public XhtmlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
