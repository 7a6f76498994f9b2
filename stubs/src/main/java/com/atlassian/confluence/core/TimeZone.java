/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.core;

/** A time zone as the host hands it out, wrapping the JDK one. */
public class TimeZone
{
    private final java.util.TimeZone wrappedTimeZone;

    public TimeZone(java.util.TimeZone wrappedTimeZone)
    {
        this.wrappedTimeZone = wrappedTimeZone;
    }

    /** E.g. {@code getInstance("Asia/Kolkata")}. */
    public static TimeZone getInstance(String id)
    {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    public java.util.TimeZone getWrappedTimeZone()
    {
        return wrappedTimeZone;
    }

    public String getID()
    {
        return wrappedTimeZone.getID();
    }

    /** The standard (raw) offset from GMT as {@code [+-]HHMM}, e.g. {@code +0530}. */
    public String getDisplayOffset()
    {
        int minutes = wrappedTimeZone.getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("%c%02d%02d", sign, minutes / 60, minutes % 60);
    }
}
