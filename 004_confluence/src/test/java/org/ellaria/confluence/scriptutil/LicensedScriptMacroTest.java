/*
 * Tests LicensedScriptMacro.validateLicense through an anonymous subclass whose execute runs the
 * check before answering. The license manager is built with a supplier that reads the upm field
 * each time it is called, so reassigning upm changes the license the next validation sees without
 * building a new macro. The test covers no license, an accepted license and a refused one,
 * checking the exact refusal text.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.TestUpmLicenses;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.Test;

class LicensedScriptMacroTest {

    /**
     * Null until the test assigns it, which leaves the app unlicensed at first.
     */
    private PluginLicense upm;

    /**
     * The lambda captures this, so each call reads the current value of upm.
     */
    private final LicensedScriptMacro macro = new LicensedScriptMacro(new SettingsManager(), new BootstrapManager(),
            new PageTemplateManager(), new SpaceManager(), new PageManager(), new PermissionManager(), new AttachmentManager(),
            new LocaleManager(), new I18NBeanFactory(),
            new GaldalinLicenseManager("com.example.app", () -> upm, new MapPluginSettingsFactory(), "SRV"), new XhtmlContent()) {
        @Override
        protected String execute(MacroInfo macroInfo) throws MacroExecutionException {
            // Throws before "ran" is returned when the license is refused.
            validateLicense();
            return "ran";
        }

        public BodyType getBodyType() {
            return BodyType.PLAIN_TEXT;
        }

        public OutputType getOutputType() {
            return OutputType.BLOCK;
        }
    };

    @Test
    void runsOnlyWhenLicensed() throws Exception {
        // With no license the message names the state UNLICENSED.
        MacroExecutionException refused = assertThrows(MacroExecutionException.class, macro::validateLicense);
        assertEquals("The app is not licensed (UNLICENSED). Please contact your administrator.", refused.getMessage());

        upm = TestUpmLicenses.license(true, "SEN-1", null);
        // Returns normally, so this license is accepted.
        macro.validateLicense();
        // The same call with SEN-2 instead of SEN-1 is refused with ATLASSIAN_TRIAL_BLOCKED.
        upm = TestUpmLicenses.license(true, "SEN-2", null);
        assertEquals("The app is not licensed (ATLASSIAN_TRIAL_BLOCKED). Please contact your administrator.",
                assertThrows(MacroExecutionException.class, macro::validateLicense).getMessage());
    }
}
