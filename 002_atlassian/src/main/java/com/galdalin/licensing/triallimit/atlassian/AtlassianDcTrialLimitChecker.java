package com.galdalin.licensing.triallimit.atlassian;

import com.galdalin.licensing.triallimit.TrialLicenseInfo;
import com.galdalin.licensing.triallimit.TrialLimitChecker;
import com.galdalin.licensing.triallimit.TrialTrackingStorage;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.List;
import java.util.Optional;

/**
 * {@link TrialLimitChecker} for Atlassian Data Center apps: the evaluation SENs live in the global plugin
 * settings under the storage key, and a UPM license is checked through its evaluation flag and SEN.
 */
public class AtlassianDcTrialLimitChecker extends TrialLimitChecker {

    public AtlassianDcTrialLimitChecker(PluginSettingsFactory pluginSettingsFactory, String storageKey, int maxAllowedEvaluations) {
        super(new TrialTrackingStorage() {
            private final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

            @SuppressWarnings("unchecked")
            @Override
            public List<String> getRecordedSens() {
                return (List<String>) settings.get(storageKey);
            }

            @Override
            public void setRecordedSens(List<String> sens) {
                settings.put(storageKey, sens);
            }
        }, maxAllowedEvaluations);
    }

    /** Records the license's SEN when it is an evaluation and tells whether the evaluation limit is passed. */
    public boolean hasEvaluationExpired(PluginLicense license) {
        return shouldBlockEvaluation(new TrialLicenseInfo() {
            @Override
            public boolean isEvaluation() {
                return license.isEvaluation();
            }

            @Override
            public Optional<String> getSupportEntitlementNumber() {
                return license.getSupportEntitlementNumber().isDefined()
                        ? Optional.of(license.getSupportEntitlementNumber().get())
                        : Optional.empty();
            }
        });
    }

    public List<String> getSENs() {
        return getRecordedSens();
    }
}
