/*
 * Builds one GaldalinLicenseManager from the UPM plugin license manager, plugin settings and the
 * server id, then uses its resolved state for two jobs. The first is deciding whether the plugin
 * may run at all. The second is rendering a localized macro error through a Velocity template.
 * isEntitledForRuntime checks the blocked trial, then the stored license, then two optional
 * exemptions, in that order. getMacroLicenseErrorMessage picks a message from the same resolved
 * state and hands it to one of two render helpers. Both helpers fill the same template, and one
 * also adds a management link built from the current request's context path.
 */
package org.ellaria.confluence.scriptutil.licensing;

import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.LicenseStateSnapshot;
import com.galdalin.licensing.trial.atlassian.LicenseStatus;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGaldalinPluginLicenseService implements GaldalinPluginLicenseService {

    private static final Logger log = LoggerFactory.getLogger(DefaultGaldalinPluginLicenseService.class);

    /**
     * Classpath Velocity template used to render macro license error messages.
     */
    public static final String TEMPLATE_MACRO_GENERAL_ERROR_MESSAGE =
            "org/ellaria/confluence/scriptutil/vm/macro-general-error-message.vm";

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String SUPPORT_URL = "supportUrl";
    private static final String SUPPORT_LABEL = "supportLabel";
    private static final String LICENSE_MANAGEMENT_URL = "licenseManagementUrl";
    private static final String LICENSE_MANAGEMENT_LABEL = "licenseManagementLabel";

    private final PluginLicenseManager pluginLicenseManager;
    private final GaldalinLicenseManager galdalinLicenseManager;
    private final VelocityHelperService velocityHelperService;
    private final String licenseManagementRelativePath;

    /**
     * @param licenseManagementRelativePath path of the license management page within the application.
     *        {@link #resolveLicenseManagementUrl()} prepends the current {@link HttpServletRequest} context path.
     */
    public DefaultGaldalinPluginLicenseService(PluginLicenseManager pluginLicenseManager,
                                              PluginSettingsFactory pluginSettingsFactory,
                                              LicenseHandler licenseHandler,
                                              VelocityHelperService velocityHelperService,
                                              String licenseManagementRelativePath) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.velocityHelperService = velocityHelperService;
        this.licenseManagementRelativePath = licenseManagementRelativePath;
        // The lambda asks UPM for the license each time the manager invokes it and yields null
        // when none is defined, calling getLicense once to test and again to read. The server id,
        // by contrast, is read only once here.
        this.galdalinLicenseManager = new GaldalinLicenseManager(
                pluginLicenseManager.getPluginKey(),
                () -> pluginLicenseManager.getLicense().isDefined()
                        ? pluginLicenseManager.getLicense().get()
                        : null,
                pluginSettingsFactory,
                licenseHandler.getServerId());
    }

    @Override
    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    @Override
    public GaldalinLicenseManager getGaldalinLicenseManager() {
        return galdalinLicenseManager;
    }

    @Override
    public LicenseStateSnapshot getLicenseState() {
        // Resolves a new snapshot on every call; nothing is cached here.
        return galdalinLicenseManager.resolve();
    }

    @Override
    public boolean isEntitledForRuntime(boolean exemptDeveloperLicense, boolean exemptOnDemand) {
        // A blocked trial wins over everything else, including a valid license and either
        // exemption.
        if (galdalinLicenseManager.resolve().getState() == LicenseStatus.ATLASSIAN_TRIAL_BLOCKED) {
            return false;
        }
        if (galdalinLicenseManager.isLicensed()) {
            return true;
        }

        if (exemptDeveloperLicense) {
            try {
                // Reads the Confluence product license ("CONF"); a DEVELOPER or DEMONSTRATION
                // type, compared ignoring case, grants entitlement. Any exception is logged and
                // treated as no exemption, so checking falls through to the next rule.
                final License license = LicenseManager.getInstance().getLicense("CONF");
                if (license != null) {
                    final String typeName = license.getLicenseType().getNewLicenseTypeName();
                    if ("DEVELOPER".equalsIgnoreCase(typeName) || "DEMONSTRATION".equalsIgnoreCase(typeName)) {
                        return true;
                    }
                }
            } catch (final Exception e) {
                log.error(e.getMessage());
            }
        }

        if (exemptOnDemand) {
            final String onDemandLicense = System.getProperty("atlassian.upm.on.demand");
            // Only the exact string "true" counts; "TRUE" or an unset property does not.
            if ("true".equals(onDemandLicense)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getMacroLicenseErrorMessage(I18nResolver i18nResolver) {
        // All texts and the management URL are gathered up front, even when the chosen branch uses
        // only the title and one message.
        final LicenseStateSnapshot licenseState = getLicenseState();
        final String supportUrl = i18nResolver.getText("galdalin.license.support.url");
        final String trialLinkLabel = i18nResolver.getText("galdalin.license.status.link.trial_license_extension");
        final String managementLinkLabel = i18nResolver.getText("galdalin.license.manage.link.label");
        // Embeds the translated link label into a sentence, which the two detailed messages below
        // receive as an argument.
        final String manageLicenseMessage = i18nResolver.getText("galdalin.license.manage.link", managementLinkLabel);
        final String title = i18nResolver.getText("galdalin.license.macro.error.title");
        final String licenseManagementUrl = resolveLicenseManagementUrl();

        // Only this branch and the next render the detailed variant, which has a support link
        // labelled with the trial-extension text and a link to the management page.
        if (licenseState.getState() == LicenseStatus.ATLASSIAN_TRIAL_BLOCKED) {
            final String message = i18nResolver.getText(
                    "galdalin.license.status.message.unlicensed.trial_blocked", trialLinkLabel, manageLicenseMessage);
            return renderGeneralErrorMessage(
                    title, message, supportUrl, trialLinkLabel, licenseManagementUrl, managementLinkLabel);
        }

        // A stored trial key that is no longer active.
        if (licenseState.getGaldalinRawKey() != null && !licenseState.isGaldalinTrialActive()) {
            final String message = i18nResolver.getText(
                    "galdalin.license.status.message.unlicensed.galdalin_trial_expired",
                    trialLinkLabel,
                    manageLicenseMessage);
            return renderGeneralErrorMessage(
                    title, message, supportUrl, trialLinkLabel, licenseManagementUrl, managementLinkLabel);
        }

        // A non-evaluation UPM license that reports an error, treated as a lapsed commercial
        // license.
        if (licenseState.isUpmLicensePresent()
                && !licenseState.isUpmEvaluation()
                && licenseState.isUpmLicenseError()) {
            return renderGeneralErrorMessage(
                    title,
                    i18nResolver.getText("galdalin.license.status.message.unlicensed.commercial_expired"));
        }

        // Neither a UPM license nor a stored trial key.
        if (!licenseState.isUpmLicensePresent() && licenseState.getGaldalinRawKey() == null) {
            return renderGeneralErrorMessage(
                    title, i18nResolver.getText("galdalin.license.status.message.unlicensed"));
        }

        // The remaining cases, such as a UPM evaluation license in error with no stored trial key,
        // get the generic unlicensed text.
        return renderGeneralErrorMessage(
                title, i18nResolver.getText("galdalin.license.status.message.unlicensed"));
    }

    private String resolveLicenseManagementUrl() {
        // Defaults to "", so without a current request the URL is just the relative path; a
        // context path "/confluence" with path "/plugins/x" gives "/confluence/plugins/x".
        String contextPath = "";
        try {
            final HttpServletRequest request = ServletContextThreadLocal.getRequest();
            if (request != null && request.getContextPath() != null) {
                contextPath = request.getContextPath();
            }
        } catch (final Exception e) {
            log.debug("No request for license management URL context: {}", e.getMessage());
        }
        return contextPath + licenseManagementRelativePath;
    }

    private String renderGeneralErrorMessage(String title, String message) {
        // Starts from Confluence's default macro Velocity context and adds only the title and the
        // message, leaving the support and management keys unset.
        final Map<String, Object> map = MacroUtils.defaultVelocityContext();
        map.put(TITLE, title);
        map.put(MESSAGE, message);
        return velocityHelperService.getRenderedTemplate(TEMPLATE_MACRO_GENERAL_ERROR_MESSAGE, map);
    }

    private String renderGeneralErrorMessage(String title,
                                             String message,
                                             String supportUrl,
                                             String supportLabel,
                                             String licenseManagementUrl,
                                             String licenseManagementLabel) {
        final Map<String, Object> map = MacroUtils.defaultVelocityContext();
        map.put(TITLE, title);
        map.put(MESSAGE, message);
        map.put(SUPPORT_URL, supportUrl);
        map.put(SUPPORT_LABEL, supportLabel);
        map.put(LICENSE_MANAGEMENT_URL, licenseManagementUrl);
        map.put(LICENSE_MANAGEMENT_LABEL, licenseManagementLabel);
        return velocityHelperService.getRenderedTemplate(TEMPLATE_MACRO_GENERAL_ERROR_MESSAGE, map);
    }
}
