/*
 * Tests the URL checks in ScriptUtils and URLValidation: scheme rules, page and attachment
 * references to this instance, the whitelist and blacklist switches in plugin settings, an
 * optional extra subnet list, and redirect following. Each test builds a ScriptHost on a temporary
 * home and registers an OutboundWhitelist in ContainerManager before any check runs; refusal runs
 * a call and returns the message it was refused with. Fetch tests set the JVM's http proxy
 * properties to a local server, so requests for any address land there, and clear them in finally
 * blocks so later tests are not routed through it.
 */
package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.ScriptUtils.*;
import static org.ellaria.confluence.scriptutil.URLValidation.*;
import static org.ellaria.confluence.scriptutil.ScriptHost.refusal;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptUtilsUrlSafetyTest {
    /**
     * Extra subnet passed to the checks; 11.x addresses are refused only when this list is given,
     * as blocksInternalAddressesInEveryForm shows.
     */
    static final String[] NET_11 = {"11.0.0.0/8"};
    @TempDir Path home;
    ScriptHost host;
    PluginSettingsFactory settings;
    OutboundWhitelist whitelist = new OutboundWhitelist();

    @BeforeEach
    void host() throws Exception {
        host = new ScriptHost(home);
        settings = host.pluginSettings;
        // The checks find the whitelist by this component name, so calling allow on this field
        // changes what they accept.
        ContainerManager.registerComponent("outboundWhitelist", whitelist);
    }

    @AfterEach
    void close() {
        host.close();
    }

    @Test
    void checksThatAUrlMayBeFetched() throws Exception {
        assertTrue(checkUrlIsAllowed("https://example.com/x", true, settings, "wl", "bl"));
        host.set("bl", "on");
        // With the blacklist on, the loopback address is refused with the generic load error
        // naming the URL.
        assertEquals("Error loading data from http://127.0.0.1:1/x",
                refusal(() -> checkUrlIsAllowed("http://127.0.0.1:1/x", true, settings, "wl", "bl")));
    }

    @Test
    void appliesSchemePreviewAndSameInstanceRules() throws Exception {
        // With the flag false, sftp, a same-host REST URL and a relative attachment path pass, and
        // gopher gives false; with the flag true, the same gopher URL raises the refusal instead.
        assertTrue(checkUrlIsAllowed("sftp://example.com/x", false));
        assertTrue(checkUrlIsAllowed("http://localhost:8090/confluence/rest/api/content", false));
        assertTrue(checkUrlIsAllowed("/download/attachments/1/a.txt", false));
        assertFalse(checkUrlIsAllowed("gopher://example.com/x", false));
        assertFalse(checkUrlIsAllowed("gopher://example.com/x", false, settings, "wl", "bl", NET_11));
        assertEquals("URL is invalid or not allowed.", refusal(() -> checkUrlIsAllowed("gopher://example.com/x", true)));
        // A preview parameter that points at an attachment is refused, and so is a page display
        // URL of this instance, whether absolute or relative.
        assertTrue(refusal(() -> checkUrlIsAllowed("https://example.com/p?preview=/1/2/a.txt", false))
                .startsWith("The URL cannot be used as a reference to the attachment"));
        for (String url : new String[] {"http://localhost:8090/confluence/display/DOC/Page", "/display/DOC/Page"})
            assertTrue(refusal(() -> checkUrlIsAllowed(url, false)).contains("page reference to the current instance"));

        host.set("wl", "on");
        // Once the whitelist switch is on, the URL passes only after its prefix is allowed on the
        // registered whitelist.
        assertTrue(refusal(() -> checkUrlIsAllowed("https://example.com/x", true, settings, "wl", "bl", NET_11))
                .contains("not from an allowed source"));
        whitelist.allow("https://example.com/");
        assertTrue(checkUrlIsAllowed("https://example.com/x", true, settings, "wl", "bl", NET_11));
    }

    @Test
    void refusesAnAddressOfTheGivenSubnetListBeforeFetchingIt() throws Exception {
        String proxy = host.serve(); // stands as the JVM's HTTP proxy: a fetch would reach it, not the address
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
        try {
            host.set("bl", "on");
            // The address is in the extra subnet, so it is refused before any request goes out;
            // headers on the host stays null, showing the local server was never reached.
            assertEquals("Error loading data from http://11.1.1.1/",
                    refusal(() -> checkUrlIsAllowed("http://11.1.1.1/", true, settings, "wl", "bl", NET_11)));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertNull(host.headers);
    }

    @Test
    void checksEveryRedirectTargetUpToALimit() throws Exception {
        // Paths to answer: /a redirects into the blocked subnet, /loop redirects to itself, /p
        // redirects to an attachment preview URL, and any other path returns 200.
        Map<String, String> moves = Map.of("/a", "308 http://11.1.1.1/", "/loop", "302 /loop",
                "/p", "302 http://12.1.1.1/x?preview=/1/2/a.txt");
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers for any host
        proxy.createContext("/", x -> {
            // A one-part entry is just the status; a two-part entry also sets Location.
            String[] move = moves.getOrDefault(x.getRequestURI().getPath(), "200").split(" ");
            if (move.length > 1) x.getResponseHeaders().add("Location", move[1]);
            x.sendResponseHeaders(Integer.parseInt(move[0]), -1);
            x.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // A plain 200 passes, and each redirect target is checked again, so a hop into the
            // subnet or to a preview reference is refused; the self-loop must end with the
            // too-many-redirects message within the 20 second limit, or the test fails.
            assertFalse(BlacklistDomains.isURLBlacklisted("http://12.1.1.1/b", true, NET_11));
            assertEquals("Error loading data from http://11.1.1.1/",
                    refusal(() -> BlacklistDomains.isURLBlacklisted("http://12.1.1.1/a", true, NET_11)));
            assertTrue(refusal(() -> BlacklistDomains.isURLBlacklisted("http://12.1.1.1/p", true, NET_11))
                    .startsWith("The URL cannot be used as a reference to the attachment"));
            assertEquals("Too many redirects from http://12.1.1.1/loop", assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> refusal(() -> BlacklistDomains.isURLBlacklisted("http://12.1.1.1/loop", true, NET_11))));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }

    @Test
    void blocksInternalAddressesInEveryForm() {
        // Addresses written in octal or hexadecimal notation are refused with the same message as
        // the plain dotted form.
        for (String url : new String[] {"http://127.0.0.1:1/", "http://0177.0.0.1/", "http://0x7f000001/", "http://012.0.0.1/"})
            assertEquals("Error loading data from " + url,
                    assertThrows(IllegalArgumentException.class, () -> checkBlackListUrl(url)).getMessage());
        checkBlackListUrl("http://11.1.1.1/");
        assertThrows(IllegalArgumentException.class, () -> checkBlackListUrl("http://11.1.1.1/", NET_11));
        // A host with a space in it gets the separate invalid-URL message.
        assertEquals("Invalid URL: unknown host or invalid URL syntax",
                assertThrows(IllegalArgumentException.class, () -> checkBlackListUrl("http://a b/")).getMessage());
        // With no extra list a private range is blocked; given a list, the private address passes
        // and only the listed subnet is blocked.
        assertTrue(isInternalBlockedIp("192.168.4.5", null));
        assertTrue(isInternalBlockedIp("11.0.0.0", NET_11));
        assertFalse(isInternalBlockedIp("192.168.4.5", NET_11));
    }

    @Test
    void checksTheBlacklistOnlyWhenItIsOn() throws Exception {
        // With the switch false nothing is checked, a file URL is not blacklisted even with the
        // list, and an unknown scheme is refused.
        assertFalse(BlacklistDomains.isURLBlacklisted("http://127.0.0.1:1/", false));
        assertFalse(BlacklistDomains.isURLBlacklisted("file:/etc/hosts", true, NET_11));
        assertEquals("URL is invalid or not allowed.", refusal(() -> BlacklistDomains.isURLBlacklisted("gopher://x", true)));
    }

    @Test
    void checksTheWhitelistAndRendersItsRefusal() throws Exception {
        // The whitelist switch is still off, so any URL passes here.
        assertTrue(checkUrlWhitelisted(settings, "wl", "https://example.com/x"));
        whitelist.allow("https://api.example.com/");
        // isWhitelistedUrl consults the registered whitelist directly, and refuses a malformed
        // URL.
        assertTrue(isWhitelistedUrl("https://api.example.com/v1"));
        assertFalse(isWhitelistedUrl("https://example.com/x"));
        refusal(() -> isWhitelistedUrl("http://a b/"));
        host.set("wl", "on");
        assertTrue(checkUrlWhitelisted(settings, "wl", "https://api.example.com/v1"));
        refusal(() -> checkUrlWhitelisted(settings, "wl", "https://example.com/x"));

        // The refusal text is rendered through the velocity helper found in ContainerManager, so
        // it must be registered before rendering.
        ContainerManager.registerComponent("velocityHelperService", new VelocityHelperService());
        assertTrue(renderDeniedByWhiteListConfiguration("https://example.com/x")
                .contains("The URL https://example.com/x is not allowed"));
    }
}
