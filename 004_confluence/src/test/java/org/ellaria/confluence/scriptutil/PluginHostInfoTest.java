/*
 * Tests the ScriptUtils calls that read plugin and host data from the container registry: plugin
 * info and license, host info, the choice of analytics config, read-only mode, and whether a
 * plugin should add the admin web section. plugin registers a plugin with a load time and, if
 * asked, a bobswift-config-section web section under system.admin. The outcome of the section
 * checks depends on which plugins are registered, their load times and read-only mode. After each
 * test the registry is emptied.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import com.atlassian.confluence.license.HostLicense;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PluginHostInfoTest {

    static final String KEY = "org.ellaria.confluence.app";
    final PluginAccessor plugins = new PluginAccessor();
    final DynamicWebInterfaceManager web = new DynamicWebInterfaceManager();

    /**
     * Registered under accessModeService to switch read-only mode on.
     */
    public static class ReadOnlyMode {
        public boolean isReadOnlyAccessModeEnabled() {
            return true;
        }
    }

    /**
     * A valid commercial license that is not an evaluation, with support number SEN-1.
     */
    static class PaidLicense implements PluginLicense {
        public boolean isEvaluation() { return false; }
        public boolean isValid() { return true; }
        public Option<LicenseError> getError() { return Option.none(); }
        public Option<String> getSupportEntitlementNumber() { return Option.some("SEN-1"); }
        public com.atlassian.upm.api.license.entity.LicenseType getLicenseType() {
            return com.atlassian.upm.api.license.entity.LicenseType.COMMERCIAL;
        }
    }

    /**
     * Every plugin gets version 1.2; the accessor and web manager are registered again on each
     * call, with the same instances each time.
     */
    void plugin(String key, long loaded, boolean section) {
        Plugin plugin = new Plugin(key, "1.2");
        plugin.setDateLoaded(new Date(loaded));
        if (section) {
            // The same descriptor is added to the plugin and to the system.admin location.
            WebSectionModuleDescriptor descriptor = new WebSectionModuleDescriptor(plugin, "bobswift-config-section");
            plugin.addModuleDescriptor(descriptor);
            web.addSection("system.admin", descriptor);
        }
        plugins.addPlugin(plugin);
        ContainerManager.registerComponent("pluginAccessor", plugins);
        ContainerManager.registerComponent("webInterfaceManager", web);
    }

    @AfterEach
    void clear() {
        ContainerManager.clearComponents();
    }

    @Test
    void reportsPluginInformationAndLicense() {
        PluginLicenseManager unpaid = new PluginLicenseManager(KEY);
        // Before any plugin is registered the info only holds pluginInfoError "Internal error".
        assertEquals("Internal error", ScriptUtils.getPluginInfo(unpaid).get("pluginInfoError"));
        plugin(KEY, 0, false);
        assertEquals(KEY, ScriptUtils.getPluginKey(unpaid));
        // Without a license, the id, type and error are reported as NONE, UNLICENSED and NONE.
        assertEquals(Map.of("version", "1.2", "state", "ENABLED", "licenseId", "NONE", "licenseType", "UNLICENSED",
                "pluginLicenseError", "NONE"), ScriptUtils.getPluginInfo(unpaid));
        PluginLicenseManager paid = new PluginLicenseManager(KEY) {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(new PaidLicense());
            }
        };
        // With a license, evaluation and active are reported instead of pluginLicenseError.
        assertEquals(Map.of("version", "1.2", "state", "ENABLED", "licenseId", "SEN-1", "licenseType", "COMMERCIAL",
                "evaluation", false, "active", true), ScriptUtils.getPluginInfo(paid));
    }

    @Test
    void reportsHostInformationConfigAndReadOnlyMode() {
        // With no services registered there is no host info, the dev config is chosen and the host
        // is not read-only.
        assertNull(ScriptUtils.getHostInfo());
        assertEquals("application-dev.properties", ScriptUtils.getAnalyticsProjectConfig());
        assertFalse(ScriptUtils.isReadOnly());

        LicenseService licenses = new LicenseService();
        licenses.setLicense(new HostLicense(LicenseType.COMMERCIAL));
        ContainerManager.registerComponent("licenseService", licenses);
        ContainerManager.registerComponent("systemInformationService",
                new SystemInformationService(new ConfluenceInfo("SEN-9", "SRV", "9.2.0", "http://wiki")));
        // Host support number, server id, version and base URL come from the registered system
        // information; cjaVersion is part of the result too.
        assertEquals(Map.of("hostSEN", "SEN-9", "host", "SRV", "version", "9.2.0", "licenseType", "COMMERCIAL",
                "baseUrl", "http://wiki", "cjaVersion", "1.0.4"), ScriptUtils.getHostInfo());
        // A commercial host license chooses the prod config, and a testing license goes back to
        // dev.
        assertEquals("application-prod.properties", ScriptUtils.getAnalyticsProjectConfig());
        licenses.setLicense(new HostLicense(LicenseType.TESTING));
        assertEquals("application-dev.properties", ScriptUtils.getAnalyticsProjectConfig());

        ContainerManager.registerComponent("accessModeService", new ReadOnlyMode());
        assertTrue(ScriptUtils.isReadOnly());
    }

    @Test
    void addsTheAdminSectionForThePluginWhoseSectionComesFirst() {
        // Both plugins have a section; only KEY, loaded first at 1000, gets true from both checks.
        plugin(KEY, 1000, true);
        plugin(KEY + ".late", 2000, true);
        assertTrue(ScriptUtils.addGaldalinConfigurationWebSection(KEY));
        assertFalse(ScriptUtils.addGaldalinConfigurationWebSection(KEY + ".late"));
        assertTrue(ScriptUtils.addBobSwiftWebSection(null, KEY));
        assertFalse(ScriptUtils.addBobSwiftWebSection(null, KEY + ".late"));

        ContainerManager.registerComponent("accessModeService", new ReadOnlyMode());
        // In read-only mode the later plugin gets true from addBobSwiftWebSection as well.
        assertTrue(ScriptUtils.addBobSwiftWebSection(null, KEY + ".late"));
    }

    @Test
    void handlesAbsentSectionsAndOtherVendors() {
        // With no plugin registered there is no section, so the answer is false.
        assertFalse(ScriptUtils.addGaldalinConfigurationWebSection(KEY));
        plugin(KEY, 2000, false);
        // For a plugin without a section, addGaldalinConfigurationWebSection gives false while
        // addBobSwiftWebSection gives true.
        assertFalse(ScriptUtils.addGaldalinConfigurationWebSection(KEY));
        assertTrue(ScriptUtils.addBobSwiftWebSection(null, KEY));
        assertFalse(ScriptUtils.addGaldalinConfigurationWebSection(""));

        // com.other.app's section is loaded earlier than KEY.own's, and for KEY.own the two checks
        // again disagree: false and true.
        plugin("com.other.app", 1000, true);
        plugin(KEY + ".own", 3000, true);
        assertFalse(ScriptUtils.addGaldalinConfigurationWebSection(KEY + ".own"));
        assertTrue(ScriptUtils.addBobSwiftWebSection(null, KEY + ".own"));
    }
}
