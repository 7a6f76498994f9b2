/*
 * Builds a fake Confluence host for the script macro tests. Its managers are plain objects, and it
 * holds space DOC with Home and a child Page, a script folder holding a.txt, an optional loopback
 * HTTP server, and a request with a session plus a logged-in user in thread locals. Tests create
 * one host per test, run jobs through the nested Macro with run, and must close it. Closing stops
 * the server and clears the static ContainerManager and the thread locals, which would otherwise
 * carry over to the next test. The headers and uri fields hold the last request the server
 * received.
 */
package org.ellaria.confluence.scriptutil;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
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
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.net.HttpClientRequestFactory;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** The host part for the data and URL tests: a space DOC (Home, Page under it), a script folder, a loopback server. */
class ScriptHost implements AutoCloseable {
    /**
     * The work a test runs inside the macro. It gets the call's MacroInfo and may throw anything.
     */
    interface Job { Object run(MacroInfo info) throws Exception; }

    /**
     * These managers are handed to Macro through its constructor, so tests change the macro's view
     * of pages, permissions and attachments through them.
     */
    final SettingsManager settings = new SettingsManager();
    final BootstrapManager bootstrap = new BootstrapManager();
    final PageTemplateManager templates = new PageTemplateManager();
    final SpaceManager spaces = new SpaceManager();
    final PageManager pages = new PageManager();
    final PermissionManager permissions = new PermissionManager();
    final AttachmentManager attachments = new AttachmentManager();
    final MapPluginSettingsFactory pluginSettings = new MapPluginSettingsFactory();
    final Space space = new Space("DOC", "Docs");
    final Page home = new Page(space, "Home");
    final Page page = new Page(space, "Page");
    final PageContext context = new PageContext(page);
    final MockHttpSession session = new MockHttpSession();
    final Macro macro = new Macro();
    /**
     * server stays null until serve is called; close checks for that.
     */
    HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile. It stays
     * null while no request has arrived.
     */
    volatile Headers headers;
    volatile URI uri;

    /** A plug-in's macro: runs the job it is given; files without extension get ".txt". */
    class Macro extends JobMacro {
        Macro() {
            // The host's own managers are passed in, so everything the macro looks up is the state
            // built here.
            super(null, settings, bootstrap, templates, spaces, pages, permissions, attachments, new HttpClientRequestFactory());
        }

        @Override
        protected String getExtension() {
            return ".txt";
        }

        @Override
        protected PageContext getPageContext() {
            return context;
        }
    }

    ScriptHost(Path home) throws Exception {
        // The space is registered before Home becomes its home page, and Page's parent is Home, so
        // @home and @parent both resolve to Home.
        spaces.addSpace(space);
        space.setHomePage(this.home);
        page.setParent(this.home);
        pages.addPage(this.home);
        pages.addPage(page);
        // The Confluence home is the test's temp folder, and script/a.txt inside it answers "#a"
        // and "#a.txt".
        bootstrap.setConfluenceHome(home.toString());
        Files.createDirectories(home.resolve("script"));
        Files.writeString(home.resolve("script/a.txt"), "A");
        // ContainerManager is static, so this registration must be undone in close.
        ContainerManager.registerComponent("settingsManager", settings);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        // A request carrying the session lets the macro build a JSESSIONID cookie from it.
        ServletContextThreadLocal.setRequest(request);
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("ann", "Ann", "ann@example.com"));
    }

    /**
     * Returns the message of the MacroExecutionException that the call must throw; the test fails
     * if no such exception is thrown.
     */
    static String refusal(Executable call) {
        return assertThrows(MacroExecutionException.class, call).getMessage();
    }

    /**
     * Writes into global plugin settings, for example the "wl" and "bl" switches that the data
     * tests set to on or off.
     */
    void set(String key, String value) {
        pluginSettings.createGlobalSettings().put(key, value);
    }

    /** Runs the job inside the macro, with parameters given as name, value, ... */
    String run(Job job, String... params) throws MacroExecutionException {
        Map<String, String> map = new HashMap<>();
        // Parameters come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        // The one-argument job is adapted to the macro's two-argument job, and the macro argument
        // is ignored.
        macro.job = (m, info) -> job.run(info);
        return macro.execute(map, "", new ConversionContext(context));
    }

    /** A loopback server: path /NNN answers status NNN, /slow answers after 300 ms, any other path 200; the body is "café" in ISO-8859-1. */
    String serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The request is recorded before the reply is sent, so the test can inspect it as soon
            // as its call returns.
            headers = x.getRequestHeaders();
            uri = x.getRequestURI();
            if (uri.getPath().equals("/slow")) try { Thread.sleep(300); } catch (InterruptedException e) { }
            byte[] body = "café".getBytes(ISO_8859_1);
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            // Only a path of exactly three digits sets the status: "/404" answers 404, while "/x"
            // and "/slow" answer 200. The body length is fixed in advance.
            x.sendResponseHeaders(uri.getPath().matches("/\\d{3}") ? Integer.parseInt(uri.getPath().substring(1)) : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The base URL has no trailing slash, so callers append a path starting with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // The server exists only if serve was called.
        if (server != null) server.stop(0);
        ContainerManager.clearComponents();
        ServletContextThreadLocal.setRequest(null);
        AuthenticatedUserThreadLocal.set(null);
    }
}
