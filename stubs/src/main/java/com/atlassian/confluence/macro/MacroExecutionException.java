/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MacroExecutionException(String message)
    {
        super(message);
    }

    public MacroExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
