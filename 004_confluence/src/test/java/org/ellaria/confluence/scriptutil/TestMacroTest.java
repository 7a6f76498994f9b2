/*
 * Runs TestMacro through Macro.execute on a page while a request and a user are set on
 * thread-locals, then checks the listing it returns, the content property it writes to the page,
 * and a counter kept as a request attribute. The request and user must be set before execute, and
 * clearThread resets both after each test so later tests on the same thread do not see them.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import org.ellaria.confluence.macroutil.ContentPropertyStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class TestMacroTest {

    @AfterEach
    void clearThread() {
        ServletContextThreadLocal.setRequest(null);
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void runsTheMacroOnAPageWithinARequest() throws Exception {
        Macro macro = new TestMacro(new SettingsManager(), new BootstrapManager(), new PageTemplateManager(),
                new SpaceManager(), new PageManager(), new PermissionManager(), new AttachmentManager(),
                new LocaleManager(), new I18NBeanFactory(), new XhtmlContent(), new MapPluginSettingsFactory(),
                new UserAccessor(), new ClusterManager());
        Page page = new Page(new Space("DOC", "Docs"), "Home");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("boolParam", "TRUE");
        request.addParameter("doubleParam", "2.25");
        // Two values for stringParam feed both the single-value read, which takes the first, and
        // the array read; each value is HTML-escaped in the listing.
        request.addParameter("stringParam", "x&", "<y>");
        // Counter stored under the class name; each execute increases it by one, from 5 to 6 and
        // then 7.
        request.setAttribute(TestMacro.class.getName(), 5);
        request.setSession(new MockHttpSession());
        ServletContextThreadLocal.setRequest(request);
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("ann", "Ann", "ann@example.com"));

        // Macro parameter names match ignoring case, so INTPARAM is read as intParam and
        // StringParam as stringParam.
        Map<String, String> params = new HashMap<>(Map.of("INTPARAM", "42", "StringParam", "<b>hello</b>"));
        String listing = macro.execute(params, "<p>body</p>", new ConversionContext(new PageContext(page)));

        // Values are HTML-escaped; booleanMacroParam is false because no such parameter is given,
        // TRUE in the request reads as true, and intRequestParam falls back to 99 because the
        // request has no such parameter.
        assertEquals("[intParam: 42], [stringMacroParam: &lt;b&gt;hello&lt;/b&gt;], [booleanMacroParam: false], "
                + "[booleanRequestParam: true], [intRequestParam: 99], [doubleRequestParam: 2.25], "
                + "[stringRequestParam: x&amp;], [stringArrayRequestParam: x&amp;, &lt;y&gt;, ], ", listing);
        // The run records prop1 in the page's TEST_MACRO_PROPERTY set.
        assertEquals(Set.of("prop1"), new ContentPropertyStorage(page).getStringSet("TEST_MACRO_PROPERTY", null));
        assertEquals(6, request.getAttribute(TestMacro.class.getName()));

        // A second run with no parameters and an empty body still increases the counter.
        macro.execute(new HashMap<>(), "", new ConversionContext(new PageContext(page)));
        assertEquals(7, request.getAttribute(TestMacro.class.getName()));
    }
}
