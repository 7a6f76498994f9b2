package com.galdalin.licensing.trial.atlassian;

import com.galdalin.licensing.TrialLicenseData;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

/**
 * Immutable snapshot of all license-related state for an Atlassian app request.
 * Bundles all values that multiple consumers need, eliminating redundant lookups.
 */
public final class LicenseStateSnapshot {

    private final LicenseStatus state;
    private final String instanceServerId;

    // UPM / Atlassian fields
    private final PluginLicense upmLicense;
    private final boolean upmLicensePresent;
    private final boolean upmEvaluation;
    private final boolean upmLicenseError;
    private final String upmLicenseErrorCause;
    private final String upmSen;

    // Galdalin fields
    private final TrialLicenseData galdalinLicense;
    private final boolean galdalinTrialActive;
    private final String galdalinRawKey;

    // Evaluation counts
    private final int trialCount;
    private final int maxTrials;

    LicenseStateSnapshot(
            LicenseStatus state,
            String instanceServerId,
            PluginLicense upmLicense,
            boolean upmLicensePresent,
            boolean upmEvaluation,
            boolean upmLicenseError,
            String upmLicenseErrorCause,
            String upmSen,
            TrialLicenseData galdalinLicense,
            boolean galdalinTrialActive,
            String galdalinRawKey,
            int trialCount,
            int maxTrials) {
        this.state = state;
        this.instanceServerId = instanceServerId;
        this.upmLicense = upmLicense;
        this.upmLicensePresent = upmLicensePresent;
        this.upmEvaluation = upmEvaluation;
        this.upmLicenseError = upmLicenseError;
        this.upmLicenseErrorCause = upmLicenseErrorCause;
        this.upmSen = upmSen;
        this.galdalinLicense = galdalinLicense;
        this.galdalinTrialActive = galdalinTrialActive;
        this.galdalinRawKey = galdalinRawKey;
        this.trialCount = trialCount;
        this.maxTrials = maxTrials;
    }

    public LicenseStatus getState() {
        return state;
    }

    public String getInstanceServerId() {
        return instanceServerId;
    }

    /** True when a UPM license exists. */
    public boolean isUpmLicensePresent() {
        return upmLicensePresent;
    }

    public boolean isUpmEvaluation() {
        return upmEvaluation;
    }

    public boolean isUpmLicenseError() {
        return upmLicenseError;
    }

    public String getUpmLicenseErrorCause() {
        return upmLicenseErrorCause;
    }

    public String getUpmSen() {
        return upmSen;
    }

    /** Null if Galdalin has no stored license or the stored license fails signature verification. */
    public TrialLicenseData getGaldalinLicense() {
        return galdalinLicense;
    }

    public boolean isGaldalinTrialActive() {
        return galdalinTrialActive;
    }

    /** Raw encoded license string, or null if none stored. */
    public String getGaldalinRawKey() {
        return galdalinRawKey;
    }

    public int getTrialCount() {
        return trialCount;
    }

    public int getMaxTrials() {
        return maxTrials;
    }

    /**
     * Returns the underlying UPM {@link PluginLicense}, if any, for callers that need to make decisions
     * outside of {@link LicenseStatus}.
     */
    public Optional<PluginLicense> getUpmLicense() {
        return Optional.ofNullable(upmLicense);
    }
}
