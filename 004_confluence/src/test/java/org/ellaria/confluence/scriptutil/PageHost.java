/*
 * Base class for the text, table and date tests: it prepares settings, a user accessor and a page,
 * registers the settings manager in the container, and builds a MacroInfo on each call to info.
 * After each test it closes every MacroInfo it made, empties the container, logs the user out and
 * sets the version number to 9.2.0, so no state carries over between tests.
 */
package org.ellaria.confluence.scriptutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.spring.container.ContainerManager;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.AfterEach;

/** The host part for the text, table and date tests: page "Home" (id 42) in space DOC, base URL http://h, user time zone +05:30. */
abstract class PageHost {
    /**
     * The global time zone set below applies whenever no one is logged in.
     */
    final SettingsManager settings = new SettingsManager();
    final UserAccessor users = new UserAccessor();
    final Page page = new Page(new Space("DOC", "Docs & Co"), "Home");
    /**
     * Keeps each MacroInfo made by info so that all of them, not only the last, are closed.
     */
    final List<MacroInfo> infos = new ArrayList<>();

    PageHost() {
        page.setId(42);
        settings.getGlobalSettings().setBaseUrl("http://h");
        settings.getGlobalSettings().setTimeZone(TimeZone.getInstance("GMT-03:30"));
        // Registered under settingsManager so code that looks it up by that name gets this
        // instance.
        ContainerManager.registerComponent("settingsManager", settings);
    }

    /**
     * Sets the thread-local user; the display name holds < and >, which escaped output shows as
     * &lt; and &gt;.
     */
    ConfluenceUser logIn() {
        ConfluenceUser user = new ConfluenceUser("ann", "Ann <A>", "ann@x.org");
        users.setTimeZone(user, TimeZone.getInstance("GMT+05:30"));
        AuthenticatedUserThreadLocal.set(user);
        return user;
    }

    /**
     * Reads alternating key and value; an odd count fails at keyValues[i + 1].
     */
    MacroInfo info(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            params.put(keyValues[i], keyValues[i + 1]);
        MacroInfo info = new MacroInfo(params, "", new ConversionContext(new PageContext(page)));
        infos.add(info);
        return info;
    }

    @AfterEach
    void clearHost() {
        infos.forEach(MacroInfo::close);
        ContainerManager.clearComponents();
        // Clears the thread-local user so the next test on this thread starts logged out.
        AuthenticatedUserThreadLocal.set(null);
        GeneralUtil.setVersionNumber("9.2.0");
    }
}
