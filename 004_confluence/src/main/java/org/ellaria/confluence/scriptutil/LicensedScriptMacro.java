/*
 * Adds a license check to script macros. validateLicense throws a MacroExecutionException with a
 * localized reason unless the license manager reports a valid license or an exemption enabled by a
 * subclass applies. Subclasses turn exemptions on by overriding exemptDeveloperLicense or
 * exemptOnDemand, which both return false here.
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
import com.atlassian.license.LicenseManager;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;

/**
 * Class that provides licensing functionality on top of the ScriptMacro class.
 */
public abstract class LicensedScriptMacro extends ScriptMacro {

    /**
     * May be null; validateLicense then treats the app as unlicensed with reason UNKNOWN_ERROR.
     */
    protected final GaldalinLicenseManager galdalinLicenseManager;

    public LicensedScriptMacro(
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
            XhtmlContent xhtmlContent)
    {
        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, xhtmlContent);
        this.galdalinLicenseManager = galdalinLicenseManager;
    }

    /**
     * Same as the first constructor, except that requestFactory is passed on to ScriptMacro.
     */
    public LicensedScriptMacro(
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
            NonMarshallingRequestFactory requestFactory)
    {
        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, xhtmlContent, requestFactory);
        this.galdalinLicenseManager = galdalinLicenseManager;
    }

    /**
     * Override to return true to accept a Confluence license of type DEVELOPER or DEMONSTRATION,
     * compared ignoring case, when the app license check fails.
     */
    protected boolean exemptDeveloperLicense()
    {
        return false;
    }

    /**
     * Override to return true to accept the app when the on-demand system property read below
     * equals exactly true.
     */
    protected boolean exemptOnDemand()
    {
        return false;
    }

    protected void validateLicense() throws MacroExecutionException
    {
        // Stays UNKNOWN_ERROR when the manager is missing or throws; it is replaced by the license
        // state name only when isLicensed returns false and resolve succeeds.
        String reason = "UNKNOWN_ERROR";
        boolean licenseOk = galdalinLicenseManager != null;
        if (licenseOk)
        {
            try
            {
                licenseOk = galdalinLicenseManager.isLicensed();
                if (!licenseOk)
                    reason = galdalinLicenseManager.resolve().getState().name();
            }
            catch (Exception exception)
            {
                // Any failure, including one from resolve, is logged and counts as unlicensed.
                log.error(exception.getMessage());
                licenseOk = false;
            }
        }

        // Exemptions are tried only after the app license check has failed, in this order; if
        // either one passes, no exception is thrown.
        if (!licenseOk && exemptDeveloperLicense())
        {
            String type = LicenseManager.getInstance().getLicense("CONF").getLicenseType().getNewLicenseTypeName();
            licenseOk = type.equalsIgnoreCase("DEVELOPER") || type.equalsIgnoreCase("DEMONSTRATION");
        }

        if (!licenseOk && exemptOnDemand())
        {
            String onDemand = System.getProperty("atlassian.upm.on.demand");
            licenseOk = onDemand != null && onDemand.equals("true");
        }

        // The message key is built from i18nKey, and the reason is passed as its argument.
        if (!licenseOk)
            throw new MacroExecutionException(getText(i18nKey + ".invalid-license", reason));
    }
}
