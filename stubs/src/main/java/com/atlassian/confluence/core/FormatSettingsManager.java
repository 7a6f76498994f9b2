/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.core;

public class FormatSettingsManager
{
    private volatile String dateTimeFormat = "MMM dd, yyyy HH:mm";

    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }

    /** Host part: a {@link java.text.SimpleDateFormat} pattern. */
    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }
}
