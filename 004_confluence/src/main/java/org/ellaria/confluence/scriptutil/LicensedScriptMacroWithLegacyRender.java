/*
 * Combines the license check with a choice of renderer: render asks isLegacy whether to use the
 * old wiki renderer through subRenderer or the XHTML path through xhtmlContent.
 */
package org.ellaria.confluence.scriptutil;

import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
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
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;

import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Class that provides licensing functionality and legacy render capabilities on top of the ScriptMacro class.
 */
public abstract class LicensedScriptMacroWithLegacyRender extends LicensedScriptMacro
{
    /**
     * Taken from ScriptMacroWithLegacyRender, so licensed and unlicensed legacy macros share one
     * render mode.
     */
    protected static final RenderMode LEGACY_RENDER_MODE = ScriptMacroWithLegacyRender.LEGACY_RENDER_MODE;
    /**
     * Used only by the legacy branch of render.
     */
    protected final SubRenderer subRenderer;

    /**
     * No constructor here takes a NonMarshallingRequestFactory, so this class always goes through
     * the parent's first constructor.
     */
    public LicensedScriptMacroWithLegacyRender(
            SettingsManager settingsManager,
            BootstrapManager bootstrapManager,
            PageTemplateManager templateManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            AttachmentManager attachmentManager,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory,
            GaldalinLicenseManager galdalinLicenseManager,
            XhtmlContent xhtmlContent,
            SubRenderer subRenderer)
    {
        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, galdalinLicenseManager, xhtmlContent);
        this.subRenderer = subRenderer;
    }

    @Override
    protected String render(MacroInfo info, String content) throws MacroExecutionException
    {
        // Passes the macro's own legacy setting to the three-argument render.
        return render(info, content, isLegacy(info));
    }
    
    protected String render(MacroInfo info, String content, boolean legacy) throws MacroExecutionException
    {
        // The legacy branch renders against the page context of the conversion; the other branch
        // passes the whole MacroInfo to ScriptUtils.render.
        return legacy ? ScriptUtils.renderLegacy(subRenderer, info.getConversionContext().getPageContext(), content) : ScriptUtils.render(xhtmlContent, info, content);
    }
}
