package org.ellaria.confluence.scriptutil.licensing;

import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.LicenseStateSnapshot;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * License boundary for Galdalin plugins: UPM/Atlassian integration via
 * {@link GaldalinLicenseManager}, runtime entitlement checks and macro error messaging.
 */
public interface GaldalinPluginLicenseService {

    GaldalinLicenseManager getGaldalinLicenseManager();

    PluginLicenseManager getPluginLicenseManager();

    /** Same basis as {@link GaldalinLicenseManager#resolve()}. */
    LicenseStateSnapshot getLicenseState();

    /**
     * Whether runtime should be allowed, taking the developer-license and OnDemand exemptions into account.
     */
    boolean isEntitledForRuntime(boolean exemptDeveloperLicense, boolean exemptOnDemand);

    /**
     * User-facing block message for a macro when {@link #isEntitledForRuntime(boolean, boolean)} is false.
     */
    String getMacroLicenseErrorMessage(I18nResolver i18nResolver);
}
