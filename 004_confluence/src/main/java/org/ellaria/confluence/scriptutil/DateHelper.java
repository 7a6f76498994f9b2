/*
 * Formats dates in the current user's time zone, or in the global time zone when no user is
 * authenticated. The pattern comes from the caller and falls back to the site's date-time format.
 * getDateFormat builds the formatter through getDateFormatWithCheck, absorbs its error for an
 * invalid pattern, and then sets the zone from getUserTimeZone.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides date formatting helper functions using the user's time zone.
 */
public class DateHelper {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final SettingsManager settingsManager;

    protected final FormatSettingsManager formatSettingsManager;

    protected final UserAccessor userAccessor;

    public DateHelper(SettingsManager settingsManager, FormatSettingsManager formatSettingsManager, UserAccessor userAccessor) {
        this.settingsManager = settingsManager;
        this.formatSettingsManager = formatSettingsManager;
        this.userAccessor = userAccessor;
    }

    /**
     * A null date gives null, and each call builds a new formatter through getDateFormat.
     */
    public String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        DateFormat dateFormat = getDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Uses the given formatter as it is, without setting the user's time zone.
     */
    public String formatDate(Date date, DateFormat dateFormat) {
        if (date == null) {
            return null;
        }
        return dateFormat.format(date);
    }

    public DateFormat getDateFormat(String format) {
        DateFormat dateFormat;

        try {
            dateFormat = getDateFormatWithCheck(format);
        }
        catch (Exception e) {
            dateFormat = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat());
        }
        dateFormat.setTimeZone(getUserTimeZone(AuthenticatedUserThreadLocal.get()));
        return dateFormat;
    }

    public DateFormat getDateFormatWithCheck(String format)
            throws MacroExecutionException {
        SimpleDateFormat dateFormat;
        String dateTimeFormat = format;

        try {
            // A null or blank pattern is replaced by the global date-time format, and the pattern
            // is trimmed before parsing.
            if (StringUtils.isBlank(format)) {
                dateTimeFormat = formatSettingsManager.getDateTimeFormat();
            }
            dateFormat = new SimpleDateFormat(dateTimeFormat.trim());
        }
        catch (Exception e) {
            log.debug("Exception getting format: {}, exception: {}", dateTimeFormat, e.toString());
            throw new MacroExecutionException("Invalid date format: " + dateTimeFormat + ". Error was: " + e.toString());
        }

        return dateFormat;
    }

    public TimeZone getUserTimeZone(User user) {
        ConfluenceUserPreferences preferences;
        com.atlassian.confluence.core.TimeZone time_zone;

        // Without an authenticated user the global setting supplies the zone; otherwise the user's
        // preferences do. The Confluence zone is then unwrapped to a java.util.TimeZone.
        if (user == null) {
            time_zone = settingsManager.getGlobalSettings().getTimeZone();
        }
        else {
            preferences = userAccessor.getConfluenceUserPreferences(user);
            time_zone = preferences.getTimeZone();
        }
        return time_zone.getWrappedTimeZone();
    }

}
