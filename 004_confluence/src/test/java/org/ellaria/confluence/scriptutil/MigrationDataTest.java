/*
 * Tests the ScriptUtils exports that turn stored plugin settings into JSON for migration: plain
 * app settings and connection profiles. Settings are read from global plugin settings under keys
 * that start with the app key and a dot. Results are parsed before comparing, so key order and
 * quoting do not matter.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationDataTest {

    final MapPluginSettingsFactory factory = new MapPluginSettingsFactory();
    /**
     * Global settings from the same factory the exports read, so values put here are what they
     * see.
     */
    final PluginSettings settings = factory.createGlobalSettings();

    static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void buildsAppDataFromPluginSettings() {
        settings.put("app.allow", "on");
        settings.put("app.block", "off");
        settings.put("app.title", "Hi");
        // Stored values win over the given defaults, so allow off becomes true because "on" is
        // stored; wrap and limit have nothing stored and keep their defaults.
        Map<String, String> config = new LinkedHashMap<>(Map.of("allow", "off", "block", "on", "title", "x"));
        config.put("wrap", "on");
        config.put("limit", "5");
        // "on" and "off" become booleans, and other values stay strings, such as limit '5'.
        assertEquals(json("{allow:true, block:false, title:'Hi', wrap:true, limit:'5'}"),
                json(ScriptUtils.buildAppDataToMigrate(factory, "app", config)));
        // The same values under the cloud names that the key map gives for each setting.
        Map<String, String> cloudKeys = Map.of("allow", "cAllow", "block", "cBlock", "title", "cTitle", "wrap", "cWrap", "limit", "cLimit");
        assertEquals(json("{cAllow:true, cBlock:false, cTitle:'Hi', cWrap:true, cLimit:'5'}"),
                json(ScriptUtils.buildAppDataCustomToMigrate(factory, "app", config, cloudKeys)));
    }

    @Test
    void buildsProfilesWithDecryptedSecrets(@TempDir Path dir) throws Exception {
        // If another test already set up the shared instance this call has no effect, but
        // encryption and decryption below still use the same instance.
        EncryptDecryptHelper.initialize(dir.toString(), "mig");
        // Each profile is a map entry whose value is a list of key=value pairs separated by |.
        settings.put("app.profile", Map.of(
                "p1", "url=http://h/x|User=ann|passwordenc=" + EncryptDecryptHelper.encryptText("pw") + "|accesstoken="
                        + EncryptDecryptHelper.encryptText("tok") + "|headerparams=A:1|urlparams=b=2|profiletype=BASIC",
                "p2", "user=bob|password=plain"));
        // p1's secrets come back decrypted, User becomes user, headerparams and urlparams become
        // requestHeaders and urlParameters, and BASIC becomes 'basic'; p2 without a profile type
        // gets 'url' and keeps its plain password.
        assertEquals(json("{p1:{user:'ann', url:'http://h/x', requestHeaders:'A:1', urlParameters:'b=2', type:'basic',"
                + " accessToken:'tok', password:'pw'}, p2:{user:'bob', type:'url', password:'plain'}}"),
                json(ScriptUtils.buildProfilesForMigration(factory, "app")));
        settings.put("other.profile", "not a map");
        // A stored value that is not a map gives "{}", just like an app with no profiles.
        assertEquals("{}", ScriptUtils.buildProfilesForMigration(factory, "other"));
        assertEquals("{}", ScriptUtils.buildProfilesForMigration(factory, "none"));
    }
}
