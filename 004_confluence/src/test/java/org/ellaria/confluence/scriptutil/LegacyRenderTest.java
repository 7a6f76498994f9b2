/*
 * Tests that macros built on ScriptMacroWithLegacyRender and LicensedScriptMacroWithLegacyRender
 * choose between the wiki renderer and passing storage through, depending on the legacy parameter.
 * It also tests the render helpers in ScriptUtils. The WIKI renderer writes its mode's suppressed
 * flags, whether the page context holds that mode, and the input, so "wiki256true:" shows a wiki
 * render during which the context held the mode.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.galdalin.licensing.impl.TestLicenses;
import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.Test;

class LegacyRenderTest {

    /** Shows the render mode it was given and whether the page context holds it while rendering. */
    static final SubRenderer WIKI = new SubRenderer() {
        @Override
        public String render(String wiki, PageContext context, RenderMode mode) {
            // Compares by identity, so true means the context holds the very mode object passed
            // in.
            return "wiki" + mode.getSuppressedFlags() + (context.getRenderMode() == mode) + ":" + wiki;
        }
    };

    /**
     * Passes the result of isLegacy to the three-argument render itself.
     */
    static class PlainMacro extends ScriptMacroWithLegacyRender {
        PlainMacro() {
            super(new SettingsManager(), new BootstrapManager(), new PageTemplateManager(), new SpaceManager(),
                    new PageManager(), new PermissionManager(), new AttachmentManager(), new LocaleManager(),
                    new I18NBeanFactory(), new XhtmlContent(), WIKI);
        }

        protected String execute(MacroInfo info) throws MacroExecutionException {
            try {
                // The body is the storage text given by run.
                return render(info, info.getMacroBody(), isLegacy(info));
            } catch (Exception e) {
                // Only the exception's text is kept; the cause is dropped.
                throw new MacroExecutionException(e.toString());
            }
        }

        public BodyType getBodyType() {
            return BodyType.PLAIN_TEXT;
        }

        public OutputType getOutputType() {
            return OutputType.BLOCK;
        }
    }

    /**
     * Checks the license first and then uses the two-argument render, which decides on legacy by
     * itself.
     */
    static class LicensedMacro extends LicensedScriptMacroWithLegacyRender {
        LicensedMacro(GaldalinLicenseManager manager) {
            super(new SettingsManager(), new BootstrapManager(), new PageTemplateManager(), new SpaceManager(),
                    new PageManager(), new PermissionManager(), new AttachmentManager(), new LocaleManager(),
                    new I18NBeanFactory(), manager, new XhtmlContent(), WIKI);
        }

        protected String execute(MacroInfo info) throws MacroExecutionException {
            validateLicense();
            return render(info, info.getMacroBody());
        }

        public BodyType getBodyType() {
            return BodyType.PLAIN_TEXT;
        }

        public OutputType getOutputType() {
            return OutputType.BLOCK;
        }
    }

    /**
     * The map is copied so the macro gets a mutable map; the body is always <p>x</p>.
     */
    private static String run(Macro macro, String legacy) throws MacroExecutionException {
        Map<String, String> params = new HashMap<>(Map.of("legacy", legacy));
        return macro.execute(params, "<p>x</p>", JobMacro.context());
    }

    @Test
    void macrosChooseTheRendererByTheLegacyParameter() throws Exception {
        // Built with the test public key so that the stored test license is accepted.
        GaldalinLicenseManager manager = GaldalinLicenseManager.builder("app", () -> null,
                new MapPluginSettingsFactory(), "SRV").publicKey(TestLicenses.publicKey()).build();
        LocalDate today = LocalDate.now();
        // The license runs from yesterday to nine days from now, so today falls inside it.
        manager.storeLicense(TestLicenses.key("SRV", "app", today.minusDays(1), today.plusDays(9)));
        for (Macro macro : new Macro[] {new PlainMacro(), new LicensedMacro(manager)}) {
            // "TRUE" counts as legacy, so the body goes through WIKI; "no" returns the storage
            // unchanged through XhtmlContent.
            assertEquals("wiki256true:<p>x</p>", run(macro, "TRUE"));
            assertEquals("<p>x</p>", run(macro, "no"));
        }
    }

    @Test
    void renderersOfScriptUtils() throws Exception {
        ConversionContext context = JobMacro.context();
        // The context holds the mode while rendering, and the check after it shows the mode is
        // null once renderLegacy returns.
        assertEquals("wiki256true:a", ScriptUtils.renderLegacy(WIKI, context.getPageContext(), "a"));
        assertNull(context.getPageContext().getRenderMode());
        assertEquals("a", ScriptUtils.render(new XhtmlContent(), context, "a"));
        // Null storage renders as an empty string instead of failing.
        assertEquals("", ScriptUtils.render(new XhtmlContent(), context, null));
        // Conversion fails on any input to show how render reports an error.
        XhtmlContent failing = new XhtmlContent() {
            @Override
            public String convertStorageToView(String storage, ConversionContext conversionContext) {
                throw new IllegalStateException("bad storage");
            }
        };
        // The message is a fixed prefix followed by the exception's toString.
        assertEquals("Error rendering xhtml content. Exception: java.lang.IllegalStateException: bad storage",
                assertThrows(MacroExecutionException.class, () -> ScriptUtils.render(failing, context, "a")).getMessage());
    }
}
