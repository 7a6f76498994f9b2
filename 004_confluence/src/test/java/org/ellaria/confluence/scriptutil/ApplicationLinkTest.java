/*
 * Runs ScriptUtils against a local HTTP server reached through an ApplicationLink. It covers
 * finding the link for a URL, reading a response body inside a JobMacro run, and turning an error
 * status or a pending authorisation into a MacroExecutionException message. A new server and link
 * are made before each test, and the server is stopped after it.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Map;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationLinkTest {

    private HttpServer server;
    private String base;
    private ApplicationLink link;

    @BeforeEach
    void linkALocalServer() throws Exception {
        server = JobMacro.server();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both link URIs point at the same local server under different paths.
        link = new ApplicationLink(URI.create(base + "/app"), URI.create(base + "/rpc"));
    }

    @AfterEach
    void stop() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String read(String uri) throws MacroExecutionException {
        // The macro's i18n key and a fresh I18nResolver are passed through, and the body is read
        // as one string.
        return JobMacro.run(Map.of(), (m, info) -> ScriptUtils.getStreamAsString(info,
                ScriptUtils.retrieveDataFromAppLink(info, link, uri, null, new I18nResolver(), m.i18nKey)));
    }

    @Test
    void readsFromTheLinkedApplication() throws Exception {
        ApplicationLinkService service = new ApplicationLinkService();
        // The decoy's second URI is the bare server base, which also prefixes the looked-up URL,
        // yet link is expected, so matching goes by the first URI.
        service.addApplicationLink(new ApplicationLink(URI.create("http://other.invalid"), URI.create(base)));
        service.addApplicationLink(link);
        assertSame(link, ScriptUtils.getApplicationLinkFromURL(base + "/app/rest?q=1", service));
        assertEquals("q=1 null null", read("/rest?q=1"));
    }

    @Test
    void reportsFailuresAndMissingAuthorization() {
        assertNull(ScriptUtils.getApplicationLinkFromURL("http://elsewhere.invalid/x", new ApplicationLinkService()));
        assertEquals("500 : Internal Server Error",
                assertThrows(MacroExecutionException.class, () -> read("/500")).getMessage());
        // Once an authorisation URI is set, reading is expected to fail with a message that names
        // it.
        link.setAuthorisationUri(URI.create(base + "/grant"));
        assertTrue(assertThrows(MacroExecutionException.class, () -> read("/rest")).getMessage().contains(base + "/grant"));
    }
}
