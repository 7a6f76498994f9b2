/*
 * Tests DateHelper and ScriptUtils.getLoggedinUserTime against PageHost, whose global time zone is
 * GMT-03:30 and whose logged-in user has GMT+05:30. Dates are formatted in the global zone until
 * logIn and in the user's zone afterwards. A bad or empty pattern falls back to the configured
 * date-time format, while getDateFormatWithCheck throws.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import org.junit.jupiter.api.Test;

class DateHelperTest extends PageHost {

    final FormatSettingsManager formats = new FormatSettingsManager();
    final DateHelper dates = new DateHelper(settings, formats, users);

    @Test
    void formatsInTheUsersTimeZone() throws Exception {
        // No one is logged in, so the epoch is shown in GMT-03:30: 00:00 minus 3:30 is 20:30 on
        // the previous day.
        assertEquals("1969-12-31 20:30 GMT-03:30", dates.formatDate(new Date(0), "yyyy-MM-dd HH:mm z"));
        logIn();
        // The padded pattern still works, and the epoch in GMT+05:30 gives 05:30.
        assertEquals("05:30", dates.formatDate(new Date(0), dates.getDateFormat(" HH:mm ")));
        assertTrue(ScriptUtils.getLoggedinUserTime(users, formats).endsWith(" GMT+05:30"));
    }

    @Test
    void fallsBackOrThrowsOnABadFormat() throws Exception {
        // With the fallback format set to yyyy, both the bad and the empty pattern print the year
        // 1969.
        formats.setDateTimeFormat("yyyy");
        assertEquals("1969", dates.formatDate(new Date(0), "bad"));
        assertEquals("1969", dates.formatDate(new Date(0), ""));
        assertNull(dates.formatDate(null, "yyyy"));
        assertTrue(assertThrows(MacroExecutionException.class, () -> dates.getDateFormatWithCheck("bad"))
                .getMessage().startsWith("Invalid date format: bad. Error was: java.lang.IllegalArgumentException"));
    }
}
