/*
 * Tests ProfileHelper and ProfileHelperAO, which resolve macro parameters from named profiles kept
 * in a BandanaManager under the key "profiles". Each profile is a pipe-separated list of
 * name=value pairs, and its profile= entry points to another profile. Each test runs its body
 * through JobMacro.run with a map of macro parameters, builds a helper over the stored profiles
 * and compares one joined result string. The fetch tests start a loopback server with
 * JobMacro.server and stop it in a finally block.
 */
package org.ellaria.confluence.scriptutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.HttpClientRequestFactory;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileHelperTest {

    /**
     * JUnit makes a new test instance for each test, so every test starts with its own empty
     * store.
     */
    private final BandanaManager bandana = new BandanaManager();

    private ProfileHelper helper(JobMacro macro, MacroInfo info) {
        // The profiles form a chain p1 -> p2 -> p3: p1 sets user and url, p2 sets a second user, a
        // password and a timeout, and p3 sets only color.
        bandana.setValue(new ConfluenceBandanaContext(), "profiles", Map.of(
                "p1", "user=ann|url=http://h/base|profile=p2",
                "p2", "user=bob|password=pw|timeout=7|profile=p3",
                "p3", "color=red"));
        // The helper reads the store under the same "profiles" key that it was filled with.
        return new ProfileHelper(info, macro.getI18nBean(), macro.i18nKey, bandana, null, "profiles", "m");
    }

    @Test
    void resolvesParametersFromStoredProfiles() throws Exception {
        assertEquals("ann pw 9 d http://h/base/rest red", JobMacro.run(
                Map.of("profile", "p1", "url", "rest", "timeout", "9"), (m, info) -> {
                    ProfileHelper ph = helper(m, info);
                    return m.getStringParameter(info, ph, "user", null) + " " + ph.getStringParameter("password", null)
                            + " " + m.getIntegerParameter(info, ph, "timeout", 0) + " " + ph.getStringParameter("x", "d")
                            + " " + ph.getUrlParameter() + " " + ph.getStringParameter("color", null);
                }));
    }

    @Test
    void followsReferencesUpToTheMaximumAndNamesAMissingProfile() throws Exception {
        assertEquals("null p3", JobMacro.run(Map.of("profile", "p1"), (m, info) -> {
            ProfileHelper ph = helper(m, info);
            // With a maximum of 1, only p1 -> p2 is followed. color stays null, and the merged map
            // keeps p2's unfollowed reference p3 under "profile".
            ph.setRecursionMaximum(1);
            return ph.getStringParameter("color", null) + " " + ph.getProfileMap().get("profile");
        }));
        // An unknown profile name fails the macro, and the message names it.
        MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> JobMacro.run(
                Map.of("profile", "nope"), (m, info) -> helper(m, info).getStringParameter("user", null)));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
    }

    @Test
    void takesTheDefaultProfileWhenTheMacroNamesNone() throws Exception {
        assertEquals("ann", JobMacro.run(Map.of(), (m, info) -> {
            ProfileHelper ph = helper(m, info);
            // The macro parameters name no profile, so the default p1 supplies user ann.
            ph.setProfileDefault("p1");
            return ph.getStringParameter("user", null);
        }));
    }

    @Test
    void fetchesWithoutAProfileBeanWithTheTimeoutInSeconds() throws Exception {
        HttpServer server = JobMacro.server();
        try {
            // /slow answers late, so the "5" timeout passes only if it is read as seconds.
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow";
            assertEquals("null null null|rest/api", JobMacro.run(Map.of("timeout", "5", "url", "rest/api"), (m, info) ->
                    IOUtils.toString(ProfileHelperAO.getUrlStream(info, null, slow, new SettingsManager(), new I18nResolver(),
                            m.i18nKey), UTF_8) + "|" + ProfileHelperAO.getUrlParameter(null, info, "url", null,
                            new MapPluginSettingsFactory(), "w", "b")));
        } finally {
            // stop(0) shuts down at once; being in finally, it also runs when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void fetchesWithAProfileBean(@TempDir Path dir) throws Exception {
        // Initializing the helper with a temp folder lets the test encrypt the password and token,
        // which the fetch code then decrypts.
        EncryptDecryptHelper.initialize(dir.toString(), "t");
        HttpServer server = JobMacro.server();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ProfileBean bean = new ProfileBean();
            bean.setUrl(base + "/base");
            bean.setUser("ann");
            bean.setPassword(EncryptDecryptHelper.encryptText("p$"));
            bean.setAccessToken(EncryptDecryptHelper.encryptText("tok"));
            // $accessToken, $user and $password in these templates are replaced with the bean's
            // values, decrypted where needed.
            bean.setHeaderParams("X-T: $accessToken");
            bean.setUrlParams("u=$user,p=$password");
            SettingsManager sm = new SettingsManager();
            I18nResolver r = new I18nResolver();
            // The expected request shows the URL parameters u=ann&p=p$, then the token header,
            // then Basic credentials built from ann and the decrypted p$.
            String sent = "u=ann&p=p$ tok Basic YW5uOnAk";
            // The three retrieve variants send the same request. getUrlParameter joins the bean
            // URL with the macro's "rest". getUrlStream gets back only the Basic credentials, with
            // its first two fields null.
            assertEquals(String.join("|", sent, sent, sent, base + "/base/rest", "null null Basic YW5uOnAk"),
                    JobMacro.run(Map.of("url", "rest"), (m, info) -> String.join("|",
                            (String) ProfileHelperAO.retrieveDataFromUrl(info, bean, base, sm, r, m.i18nKey),
                            (String) ProfileHelperAO.retrieveDataFromUrlWithJVMProxy(info, bean, base, sm, r,
                                    m.i18nKey, new HttpClientRequestFactory()),
                            IOUtils.toString(ProfileHelperAO.retrieveStreamFromUrl(info, bean, base, sm, r, m.i18nKey), UTF_8),
                            ProfileHelperAO.getUrlParameter(bean, info, "url", null, new MapPluginSettingsFactory(), "w", "b"),
                            IOUtils.toString(ProfileHelperAO.getUrlStream(info, bean, base, sm, r, m.i18nKey), UTF_8))));
        } finally {
            server.stop(0);
        }
    }
}
