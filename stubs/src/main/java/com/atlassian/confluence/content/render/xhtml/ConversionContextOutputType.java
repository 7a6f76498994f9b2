/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType
{
    DISPLAY("display"),
    PREVIEW("preview");

    private final String value;

    ConversionContextOutputType(String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }
}
