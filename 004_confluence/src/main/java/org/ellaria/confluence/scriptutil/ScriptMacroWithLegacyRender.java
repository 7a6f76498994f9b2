package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.languages.LocaleManager;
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

import javax.xml.stream.XMLStreamException;

import org.ellaria.confluence.macroutil.MacroInfo;

public abstract class ScriptMacroWithLegacyRender extends ScriptMacro {

    /**
     * The {@code LEGACY_RENDER_MODE} is used with {@code subRenderer.render()} to convert
     * wiki markup to HTML; it suppresses the renderer feature with flag value 256.
     */
    protected static final RenderMode
            LEGACY_RENDER_MODE = RenderMode.suppress(256L);

    protected final SubRenderer subRenderer;

    public ScriptMacroWithLegacyRender(SettingsManager settingsManager,
                                       BootstrapManager bootstrapManager,
                                       PageTemplateManager pageTemplateManager,
                                       SpaceManager spaceManager,
                                       PageManager pageManager,
                                       PermissionManager permissionManager,
                                       AttachmentManager attachmentManager,
                                       LocaleManager localeManager,
                                       I18NBeanFactory i18NBeanFactory,
                                       XhtmlContent xhtmlUtils,
                                       SubRenderer subRenderer) {
        super(settingsManager, bootstrapManager, pageTemplateManager, spaceManager, pageManager,
                permissionManager, attachmentManager, localeManager, i18NBeanFactory, xhtmlUtils);
        this.subRenderer = subRenderer;
    }

    /**
     * Render the markup content with the legacy renderer when the macro uses legacy
     * markup, otherwise with {@code render(MacroInfo, String)}.
     *
     * @param macroInfo     current macro information
     * @param body          markup content to render
     * @param isLegacyMacro indicator that macro is configured to use legacy markup/rendering
     * @return rendered markup
     * @throws XMLStreamException     when a parsing error occurs
     * @throws XhtmlException         when an error occurred converting the content
     * @throws MacroExecutionException when an unexpected error occurred.
     * @see #render(MacroInfo, String)
     * @see #renderLegacy(MacroInfo, String)
     */
    @Deprecated
    protected String render(MacroInfo macroInfo, String body, boolean isLegacyMacro)
            throws XMLStreamException, XhtmlException, MacroExecutionException {
        return (isLegacyMacro ? renderLegacy(macroInfo, body) : render(macroInfo, body));
    }

    /**
     * Render the <tt>String</tt> obtained by executing the script into HTML markup
     * using the Confluence legacy renderer with the page context of the current
     * conversion context.
     *
     * @param macroInfo current macro information
     * @param body      markup content to use legacy renderer to render
     * @return rendered HTML markup
     */
    @Deprecated
    protected String renderLegacy(MacroInfo macroInfo, String body) {
        PageContext context = macroInfo.getConversionContext().getPageContext();
        context.pushRenderMode(LEGACY_RENDER_MODE);
        try {
            return subRenderer.render(body, context, LEGACY_RENDER_MODE);
        } finally {
            context.popRenderMode();
        }
    }
}
