/*
 * Pins the rules of MacroParameterStorage. Names match regardless of case, positional values
 * holding an assignment are dropped from the passed map, booleans accept only true or false, and
 * bad numbers raise InvalidParameterException. The same rules are checked for
 * RequestParameterStorage. ConfluencePageInfo is shown to return null request views when the
 * thread has no request.
 */
package org.ellaria.confluence.macroutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.core.filters.ServletContextThreadLocal;
import org.ellaria.confluence.scriptutil.exception.InvalidParameterException;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class MacroParameterStorageTest {

    @Test
    void namesIgnoreCaseAndPositionalAssignmentsAreDropped() {
        // A mutable map is needed because the constructor removes entries from it, as the check on
        // key 0 shows.
        Map<String, String> params = new HashMap<>(Map.of("Title", "Report", "0", "a=b", "1", "plain", "@body", "text"));
        MacroParameterStorage storage = new MacroParameterStorage(params);

        assertEquals("Report", storage.getString("TITLE", null));
        assertEquals("text", storage.getString(MacroInfo.MACRO_BODY, null));
        // Positional 0 held an assignment and is gone from the caller's map, while positional 1
        // with a plain value stays readable.
        assertEquals("plain", storage.getString("1", null));
        assertFalse(params.containsKey("0"));
        assertEquals("none", storage.getString("missing", "none"));
    }

    @Test
    void typedValuesFollowTheRules() {
        MacroParameterStorage storage = new MacroParameterStorage(new HashMap<>(Map.of(
                "on", " TRUE ", "off", "false", "yes", "yes", "count", "7", "ratio", "2.5", "badInt", "7x", "badDouble", "x")));

        assertTrue(storage.getBoolean("ON", false));
        assertFalse(storage.getBoolean("off", true));
        // An unrecognised word yields the default either way, so yes is neither true nor false.
        assertTrue(storage.getBoolean("yes", true));
        assertFalse(storage.getBoolean("yes", false));
        assertEquals(7, storage.getInteger("Count", 1));
        // A null default comes back as null when the name is absent.
        assertNull(storage.getInteger("missing", null));
        assertEquals(2.5, storage.getDouble("RATIO", 0));
        assertEquals(1.5, storage.getDouble("missing", 1.5));
        assertThrows(InvalidParameterException.class, () -> storage.getInteger("badInt", 1));
        assertThrows(InvalidParameterException.class, () -> storage.getDouble("badDouble", 1));
    }

    @Test
    void requestParametersFollowTheSameRulesAndAreAbsentWithoutARequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("n", "x");
        RequestParameterStorage requestParams = new RequestParameterStorage(request);
        // x is not a boolean, so the default true is returned, while both numeric getters throw.
        assertTrue(requestParams.getBoolean("n", true));
        assertThrows(InvalidParameterException.class, () -> requestParams.getInteger("n", 1));
        assertThrows(InvalidParameterException.class, () -> requestParams.getDouble("n", 1));

        // Clearing the thread-local request makes the page info capture none; null content is also
        // accepted.
        ServletContextThreadLocal.setRequest(null);
        ConfluencePageInfo info = new ConfluencePageInfo(null);

        assertNull(info.getRequest());
        assertNull(info.getSession());
        assertNull(info.getRequestParams());
        assertNull(info.getRequestAttributes());
    }
}
