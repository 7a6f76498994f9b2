/*
 * Tests the macro's URL fetching against ScriptHost's loopback server. The base URL is set to the
 * server plus "/confluence", so relative paths land there. The tests check Basic credentials from
 * the user and password macro parameters (the password can be encrypted), extra headers and query
 * parameters from comma-separated lists, a session cookie sent only to this wiki, a timeout read
 * in seconds, HTTP failures turned into messages, and fetching through a request factory. Each
 * test gets a new host, and teardown resets the static key holder in EncryptDecryptHelper.
 */
package org.ellaria.confluence.scriptutil;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.HttpClientRequestFactory;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptMacroUrlTest {
    @TempDir Path home;
    ScriptHost host;
    ScriptHost.Macro macro;
    String server;

    @BeforeEach
    void host() throws Exception {
        host = new ScriptHost(home);
        macro = host.macro;
        server = host.serve();
        // With this base URL, "/rest/x" reaches the server as path "/confluence/rest/x".
        host.settings.getGlobalSettings().setBaseUrl(server + "/confluence");
    }

    @AfterEach
    void close() throws Exception {
        host.close();
        // The field is found by name, so renaming it in EncryptDecryptHelper makes this teardown
        // throw NoSuchFieldException.
        java.lang.reflect.Field keys = EncryptDecryptHelper.class.getDeclaredField("encryptDecrypt");
        keys.setAccessible(true);
        keys.set(null, null); // a later initialize starts afresh
    }

    String read(MacroInfo info, String url, String pwd) throws Exception {
        // The header list is split on commas outside quotes, and only the first colon splits a
        // name from its value, so X-A gets "a:1" and X-B keeps "\"b,c\"". p=1,q=2 becomes the
        // query. A non-null pwd takes precedence over the password parameter.
        return new String(macro.getUrlStreamWithParams(info, null, url, true, macro.getSessionCookie(info, url),
                "X-A: a:1,X-B: \"b,c\"", "p=1,q=2", pwd).readAllBytes(), ISO_8859_1);
    }

    String proxy(MacroInfo info, String url) throws Exception {
        return macro.getUrlStreamWithParamsWithJVMProxy(info, null, url, true, null, "X-A: a:1", "p=1", null,
                new HttpClientRequestFactory(), macro.i18nKey, new I18nResolver());
    }

    String utilsProxy(MacroInfo info, String url) throws Exception {
        // A relative URL here is resolved against the macro's base URL. The user comes from the
        // macro parameters and the password from the "pw" argument.
        return ScriptUtils.getUrlStreamWithParamsWithJVMProxy(info, null, url, false, null, "X-C: c:1", null, "pw",
                macro.getBaseUrl(), new HttpClientRequestFactory(), macro.i18nKey, new I18nResolver());
    }

    String refusal(ScriptHost.Job job, String... params) {
        return assertThrows(MacroExecutionException.class, () -> host.run(job, params)).getMessage();
    }

    static String basic(String credentials) {
        // getBytes uses the platform charset, which matches UTF-8 and ISO-8859-1 for the ASCII
        // credentials used here.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    void fetchesAUrlWithCredentialsHeadersParametersAndSessionCookie() throws Exception {
        EncryptDecryptHelper.initialize(home.toString(), "url-test");
        String secret = EncryptDecryptHelper.encryptText("s3cret");
        // The encrypted password parameter is decrypted before the Basic header is built, so the
        // server sees ann:s3cret.
        assertEquals("café", host.run(i -> read(i, "/rest/x", null), "user", "ann", "password", secret));
        assertEquals(basic("ann:s3cret"), host.headers.getFirst("Authorization"));
        assertEquals("application/json", host.headers.getFirst("Content-Type"));
        assertEquals("a:1", host.headers.getFirst("X-A"));
        assertEquals("\"b,c\"", host.headers.getFirst("X-B"));
        // The cookie is sent because the URL is relative, which means it lies on this wiki.
        assertEquals("JSESSIONID=" + host.session.getId(), host.headers.getFirst("Cookie"));
        // The query parameters are joined with "&" after the base URL's context path.
        assertEquals("/confluence/rest/x?p=1&q=2", host.uri.toString());
    }

    @Test
    void sendsTheCookieOnlyToThisServerAndTheGivenPasswordFirst() throws Exception {
        // server + "/x" lies outside the base URL server + "/confluence", so no cookie is sent.
        // The explicit "pw" beats the password parameter "other".
        assertEquals("café", host.run(i -> read(i, server + "/x", "pw"), "user", "bob", "password", "other"));
        assertNull(host.headers.getFirst("Cookie"));
        assertEquals(basic("bob:pw"), host.headers.getFirst("Authorization"));
        assertEquals("A password is required when a user is given.",
                refusal(i -> macro.getUrlStream(i, null, server + "/x"), "user", "bob"));
    }

    @Test
    void takesTheTimeoutInSeconds() throws Exception {
        // /slow answers after 300 ms, so a "5" read as milliseconds would time out. All three
        // fetch paths succeed only because they read it as seconds.
        assertEquals("café", host.run(i -> read(i, server + "/slow", null), "timeout", "5"));
        assertEquals("café", host.run(i -> proxy(i, server + "/slow"), "timeout", "5"));
        assertEquals("café", host.run(i -> utilsProxy(i, server + "/slow"), "timeout", "5"));
    }

    @Test
    void turnsHttpFailuresIntoMessages() {
        // getUrlStream maps each status to its own message. For 500 the detail is empty, which
        // leaves a trailing space, and an unknown scheme is refused as invalid.
        assertEquals("The URL was not found.", refusal(i -> macro.getUrlStream(i, null, server + "/404")));
        assertEquals("Error loading data: HTTP status 401. Not authorized, check the user and password.",
                refusal(i -> macro.getUrlStream(i, null, server + "/401")));
        assertEquals("Error loading data: HTTP status 500. ", refusal(i -> macro.getUrlStream(i, null, server + "/500")));
        assertEquals("The URL is not valid.", refusal(i -> macro.getUrlStream(i, null, "foo://x")));
    }

    @Test
    void fetchesThroughTheHostRequestFactory() throws Exception {
        assertEquals("café", host.run(i -> proxy(i, server + "/x"), "user", "ann", "password", "pw"));
        assertEquals("a:1", host.headers.getFirst("X-A"));
        assertEquals("/x?p=1", host.uri.toString());
        // "/x" resolves against the base URL to "/confluence/x", and no query is added because the
        // parameter list is null.
        assertEquals("café", host.run(i -> utilsProxy(i, "/x"), "user", "ann"));
        assertEquals("c:1", host.headers.getFirst("X-C"));
        assertEquals("/confluence/x", host.uri.toString());
        assertEquals(basic("ann:pw"), host.headers.getFirst("Authorization"));
        // Both request-factory paths give the same messages for each status, and their wording
        // differs from getUrlStream's.
        Map.of("404", "The URL was not found", "403", "The server refused the request: Forbidden",
                "500", "The server refused the request: Internal Server Error").forEach((status, text) -> {
            assertEquals(text, refusal(i -> proxy(i, server + "/" + status)));
            assertEquals(text, refusal(i -> utilsProxy(i, server + "/" + status)));
        });
    }

    @Test
    void givesTheBaseUrlWithoutContextPathAndTheSessionCookie() throws Exception {
        // The bootstrap's web-app context path is stripped from the base URL, with or without a
        // trailing slash. Once that path is set to "", the base URL comes back whole.
        assertEquals(server, macro.getBaseUrlWithoutContextPath());
        host.settings.getGlobalSettings().setBaseUrl(server + "/confluence/");
        assertEquals(server, macro.getBaseUrlWithoutContextPath());
        host.bootstrap.setWebAppContextPath("");
        assertEquals(server + "/confluence/", macro.getBaseUrlWithoutContextPath());
        assertEquals("JSESSIONID=" + host.session.getId(), host.run(i -> macro.getSessionCookie(i, "/rest/x")));
        // No cookie is given for another host, and the job's null result is rendered as "null".
        assertEquals("null", host.run(i -> macro.getSessionCookie(i, "http://example.com/x")));
        host.settings.getGlobalSettings().setBaseUrl("http://wiki.example");
        assertEquals("JSESSIONID=" + host.session.getId(), host.run(i -> macro.getSessionCookie(i, "http://wiki.example/x")));
        assertEquals("null", host.run(i -> macro.getSessionCookie(i, "http://wiki.example.org/x")));
    }
}
