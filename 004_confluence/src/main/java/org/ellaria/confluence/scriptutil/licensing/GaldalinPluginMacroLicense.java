package org.ellaria.confluence.scriptutil.licensing;

import com.atlassian.sal.api.message.I18nResolver;

/**
 * If {@link GaldalinPluginLicenseService#isEntitledForRuntime} is false, returns
 * {@link GaldalinPluginLicenseService#getMacroLicenseErrorMessage} for display; otherwise {@code null} (macro may run —
 * call this first in {@code execute}).
 */
public final class GaldalinPluginMacroLicense {

    private GaldalinPluginMacroLicense() {
    }

    public static String validateMacroLicense(GaldalinPluginLicenseService licenseService,
                                                boolean exemptDeveloperLicense,
                                                boolean exemptOnDemand,
                                                I18nResolver i18nResolver) {
        if (!licenseService.isEntitledForRuntime(exemptDeveloperLicense, exemptOnDemand)) {
            return licenseService.getMacroLicenseErrorMessage(i18nResolver);
        }
        return null;
    }
}
