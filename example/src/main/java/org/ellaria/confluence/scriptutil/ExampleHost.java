/*
 * Runs TestMacro once against an in-memory host, then prints what the license service reports for
 * an app without a license. Arguments become macro parameters. Settings, a space holding a page, a
 * current user and a request are wired up first, and they are shared through thread-locals and
 * through the same manager instances. One plugin settings factory is given to both the macro and
 * the license service, so both read the same stored settings.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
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
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import java.util.HashMap;
import java.util.Map;
import org.ellaria.confluence.scriptutil.licensing.DefaultGaldalinPluginLicenseService;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The start: plays the Confluence host on the stand-in from stubs/ (settings, a space with a page, a user,
 * a request with a session), runs TestMacro with the macro parameters given as name=value arguments and
 * prints what it returns, then prints the app's runtime entitlement and macro license message.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        // With no arguments, three sample parameters are used. The limit of 2 keeps any further
        // '=' in the value: "a=b=c" gives key "a" with value "b=c", and "flag" gives "flag" with
        // an empty value. A repeated key keeps its last value.
        for (String arg : args.length > 0 ? args : new String[] {"intParam=42", "stringParam=hello", "booleanParam=true"}) {
            String[] pair = arg.split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        SettingsManager settingsManager = new SettingsManager();
        settingsManager.getGlobalSettings().setBaseUrl("http://localhost:8090/confluence");
        SpaceManager spaceManager = new SpaceManager();
        PageManager pageManager = new PageManager();
        Space space = new Space("DEMO", "Demo");
        // The space is registered before the page is created in it and added to the page manager,
        // so lookups through these same manager instances find both.
        spaceManager.addSpace(space);
        Page page = new Page(space, "Example page");
        pageManager.addPage(page);
        // Stored per thread: code that asks for the current user only sees it on this thread.
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("admin", "Example Admin", "admin@example.com"));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/confluence");
        request.setSession(new MockHttpSession());
        // The request's context path "/confluence" becomes the prefix of links that read the
        // current request, such as the "Manage license" link.
        ServletContextThreadLocal.setRequest(request);
        MapPluginSettingsFactory pluginSettingsFactory = new MapPluginSettingsFactory();

        // Receives the same settingsManager, spaceManager and pageManager that were filled above,
        // plus pluginSettingsFactory, which the license service also uses.
        TestMacro macro = new TestMacro(settingsManager, new BootstrapManager(), new PageTemplateManager(), spaceManager,
                pageManager, new PermissionManager(), new AttachmentManager(), new LocaleManager(), new I18NBeanFactory(),
                new XhtmlContent(), pluginSettingsFactory, new UserAccessor(), new ClusterManager());
        System.out.println("TestMacro " + params + ":");
        // The page context makes the page the conversion context's entity. A
        // MacroExecutionException from execute leaves main, because main declares throws
        // Exception.
        System.out.println(macro.execute(params, "<p>Example body</p>", new ConversionContext(new PageContext(page))));

        // The PluginLicenseManager is not overridden and no trial key is stored in
        // pluginSettingsFactory, so the app has no license of its own here.
        DefaultGaldalinPluginLicenseService licenseService = new DefaultGaldalinPluginLicenseService(
                new PluginLicenseManager("org.ellaria.confluence.example"), pluginSettingsFactory,
                new LicenseHandler("EXAMPLE-SERVER-ID"), new VelocityHelperService(), "/admin/plugins/license.action");
        System.out.println("isEntitledForRuntime(false, false): " + licenseService.isEntitledForRuntime(false, false));
        System.out.println(licenseService.getMacroLicenseErrorMessage(new I18nResolver()));
    }
}
