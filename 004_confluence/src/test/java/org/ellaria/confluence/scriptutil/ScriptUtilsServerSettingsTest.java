/*
 * Checks the ScriptUtils helpers that read server paths from a BootstrapManager and read profiles
 * and on/off switches from global plugin settings. Each test fills the bootstrap with a local home
 * and the multipart save-dir property, or writes values into the factory's global settings through
 * set, then asserts what each helper returns.
 */
package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.ScriptUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import org.junit.jupiter.api.Test;

class ScriptUtilsServerSettingsTest {
    static final String SAVE_DIR = "struts.multipart.saveDir";
    BootstrapManager bootstrap = new BootstrapManager();
    MapPluginSettingsFactory settings = new MapPluginSettingsFactory();

    /**
     * Writes into the global settings created from the shared factory, which is the same factory
     * passed to the helpers, so they see every value put here.
     */
    void set(String key, Object value) {
        settings.createGlobalSettings().put(key, value);
    }

    @Test
    void givesServerPathsAndPluginSettings() throws Exception {
        bootstrap.setLocalHome(new File("/srv/home"));
        bootstrap.setFilePathProperty(SAVE_DIR, "/srv/home/temp");
        // When the save dir lies under the local home, getTempDirectory returns it relative to the
        // home, so /srv/home/temp becomes temp, while the absolute-path helper keeps the full
        // value.
        assertEquals("temp", getTempDirectory(bootstrap));
        assertEquals("/srv/home/temp", getTempDirectoryAbsolutePath(bootstrap));
        assertEquals("/srv/home", getServerLocalHome(bootstrap));
        set("profiles", Map.of("p1", "url=https://example.com"));
        set("wl", "on");
        assertEquals("url=https://example.com", getProfile("p1", settings, "profiles"));
        assertTrue(isKeyInPluginSettings(settings, "profiles"));
        // The whitelist switch reads true for on, and the key bl was never set, so the blacklist
        // switch reads false.
        assertTrue(getGlobalAllowWhitelistedUrls(settings, "wl"));
        assertFalse(getGlobalBlacklistDomains(settings, "bl"));
    }

    @Test
    void keepsATempDirectoryOutsideTheLocalHomeAbsoluteAndRefusesMissingProfiles() throws Exception {
        bootstrap.setFilePathProperty(SAVE_DIR, "/tmp/uploads");
        assertEquals("/tmp/uploads", getTempDirectory(bootstrap));
        bootstrap.setLocalHome(new File("/srv/home"));
        // With no local home the save dir comes back as given, and it stays absolute after the
        // home is set because /tmp/uploads does not lie under /srv/home.
        assertEquals("/tmp/uploads", getTempDirectory(bootstrap));

        assertFalse(isKeyInPluginSettings(settings, "profiles"));
        assertNull(getProfile(null, settings, "profiles"));
        // Asking for a named profile while the settings key is absent raises a
        // MacroExecutionException, whereas a null name just returns null.
        assertTrue(assertThrows(MacroExecutionException.class, () -> getProfile("p1", settings, "profiles"))
                .getMessage().startsWith("Exception accessing profile data for profiles."));
        set("profiles", Map.of("p2", "x"));
        assertEquals("Profile not found: p1",
                assertThrows(MacroExecutionException.class, () -> getProfile("p1", settings, "profiles")).getMessage());
        set("bl", "on");
        set("wl", "yes");
        assertTrue(getGlobalBlacklistDomains(settings, "bl"));
        // Only on turns a switch on, so yes leaves the whitelist switch false.
        assertFalse(getGlobalAllowWhitelistedUrls(settings, "wl"));
    }
}
