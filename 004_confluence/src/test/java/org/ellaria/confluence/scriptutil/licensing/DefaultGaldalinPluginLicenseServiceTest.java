/*
 * Tests how DefaultGaldalinPluginLicenseService decides runtime entitlement and which macro
 * license message it builds. The service's PluginLicenseManager is overridden to return whatever
 * the mutable upm field holds, so each test switches the UPM license by reassigning that field.
 * Trial licenses reach the service through the shared plugin settings. Host exemptions come from
 * the LicenseManager singleton and a system property, so the global state is reset after every
 * test.
 */
package org.ellaria.confluence.scriptutil.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.galdalin.licensing.impl.TestLicenses;
import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.TestUpmLicenses;
import java.time.LocalDate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class DefaultGaldalinPluginLicenseServiceTest {

    /**
     * App key given both to the service's PluginLicenseManager and to the GaldalinLicenseManager
     * in tellsTheStatesApart, so a trial key stored there is found by the service.
     */
    private static final String APP = "com.example.app";

    /**
     * Shared settings store; it must stay declared above service because instance fields
     * initialize in textual order, and service reads it in its initializer.
     */
    private final MapPluginSettingsFactory settings = new MapPluginSettingsFactory();
    private final I18nResolver i18n = new I18nResolver();
    /**
     * Read on every getLicense call rather than captured once; null yields Option.none(). JUnit 5
     * makes a new test instance per method, so each test starts with null.
     */
    private PluginLicense upm;
    private final DefaultGaldalinPluginLicenseService service = new DefaultGaldalinPluginLicenseService(
            new PluginLicenseManager(APP) {
                @Override
                public Option<PluginLicense> getLicense() {
                    return upm == null ? Option.none() : Option.some(upm);
                }
            }, settings, new LicenseHandler("SRV"), new VelocityHelperService(), "/admin/license.action");

    /**
     * LicenseManager, the request thread-local and system properties are all JVM-wide, so without
     * this reset one test's host license or on-demand flag would change another's result.
     */
    @AfterEach
    void clear() {
        ServletContextThreadLocal.setRequest(null);
        LicenseManager.getInstance().setLicense("CONF", null);
        System.clearProperty("atlassian.upm.on.demand");
    }

    @Test
    void anUnpaidAppGetsTheLicenseMessageAndAPaidOneRuns() {
        // Uses a PluginLicenseManager with nothing overridden; the test expects it to give no
        // entitlement.
        DefaultGaldalinPluginLicenseService unpaid = new DefaultGaldalinPluginLicenseService(new PluginLicenseManager(APP),
                settings, new LicenseHandler("SRV"), new VelocityHelperService(), "/admin/license.action");
        assertFalse(unpaid.isEntitledForRuntime(false, false));
        String message = GaldalinPluginMacroLicense.validateMacroLicense(unpaid, false, false, i18n);
        assertTrue(message.contains("<strong>License required</strong>"), message);
        assertTrue(message.contains("This app has no valid license."), message);

        upm = TestUpmLicenses.license(false, "SEN-C", null);
        assertNull(GaldalinPluginMacroLicense.validateMacroLicense(service, false, false, i18n));
    }

    @Test
    void tellsTheStatesApart() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/wiki");
        ServletContextThreadLocal.setRequest(request);

        upm = TestUpmLicenses.license(true, "SEN-1", null);
        assertTrue(service.isEntitledForRuntime(false, false));
        upm = TestUpmLicenses.license(true, "SEN-2", null);
        assertFalse(service.isEntitledForRuntime(false, false));
        String blocked = service.getMacroLicenseErrorMessage(i18n);
        assertTrue(blocked.contains("The evaluation limit of this app has been reached."), blocked);
        assertTrue(blocked.contains("<a href=\"/wiki/admin/license.action\">Manage license</a>"), blocked);

        // With no UPM license, only the trial key stored below can decide the message.
        upm = null;
        LocalDate today = LocalDate.now();
        // Built on the same settings, app key and server id "SRV" as the service's LicenseHandler,
        // so the stored key is the one the service reads.
        GaldalinLicenseManager.builder(APP, () -> null, settings, "SRV").publicKey(TestLicenses.publicKey()).build()
                .storeLicense(TestLicenses.key("SRV", APP, today, today.plusDays(5)));
        assertTrue(service.getMacroLicenseErrorMessage(i18n).contains("The trial license of this app is no longer valid."));

        // Clears the trial key through the service's own manager, so the next case is decided by
        // the expired UPM license alone; its message carries no link even though a request is
        // still set.
        service.getGaldalinLicenseManager().clearLicense();
        upm = TestUpmLicenses.license(false, "SEN-C", LicenseError.EXPIRED);
        String expired = service.getMacroLicenseErrorMessage(i18n);
        assertTrue(expired.contains("The license of this app has expired or is not valid."), expired);
        assertFalse(expired.contains("href"), expired);
    }

    @Test
    void exemptionsApplyOnlyWhenAskedFor() {
        LicenseManager.getInstance().setLicense("CONF", new License(new LicenseType("DEVELOPER")));
        assertFalse(service.isEntitledForRuntime(false, true));
        assertTrue(service.isEntitledForRuntime(true, false));

        LicenseManager.getInstance().setLicense("CONF", null);
        System.setProperty("atlassian.upm.on.demand", "true");
        assertFalse(service.isEntitledForRuntime(true, false));
        assertTrue(service.isEntitledForRuntime(false, true));
    }
}
