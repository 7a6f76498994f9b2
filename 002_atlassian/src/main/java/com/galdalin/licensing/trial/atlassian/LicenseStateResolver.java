/*
 * Builds one LicenseStateSnapshot from three sources: the UPM license supplier, the evaluation
 * limit checker, and the Galdalin trial service. resolve calls the supplier once. It calls the
 * trial service three times, and retrieveLicense and isValid each verify the stored signature on
 * their own. resolveState is a static function of five booleans, so precedence can be changed or
 * tested without any of these sources.
 */
package com.galdalin.licensing.trial.atlassian;

import com.galdalin.licensing.TrialLicenseData;
import com.galdalin.licensing.triallimit.atlassian.AtlassianDcTrialLimitChecker;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Resolves the current license state for an Atlassian app from three sources (paid UPM license, Atlassian evaluation,
 * Galdalin custom trial).
 */
public class LicenseStateResolver {

    private final Supplier<PluginLicense> licenseSupplier;
    private final AtlassianDcTrialLimitChecker evaluationChecker;
    private final GaldalinTrialLicenseService galdalinService;

    public LicenseStateResolver(
            Supplier<PluginLicense> licenseSupplier,
            AtlassianDcTrialLimitChecker evaluationChecker,
            GaldalinTrialLicenseService galdalinService) {
        this.licenseSupplier = licenseSupplier;
        this.evaluationChecker = evaluationChecker;
        this.galdalinService = galdalinService;
    }

    public LicenseStateSnapshot resolve() {
        // A null result means no UPM license. Every UPM-derived flag then stays false, and the
        // cause and SEN stay null.
        PluginLicense upm = licenseSupplier.get();
        String instanceServerId = galdalinService.getServerId();

        // The parsed license can be present while galdalinActive is false, for example outside its
        // date window or when it was issued for another server ID.
        Optional<TrialLicenseData> galdalinLicenseOpt = galdalinService.retrieveLicense();
        boolean galdalinActive = galdalinService.isValid();
        String galdalinRawKey = galdalinService.getRawLicense();

        boolean upmPresent = upm != null;
        boolean upmEval = false;
        boolean upmError = false;
        String upmErrorCause = null;
        String upmSen = null;
        boolean evalBlocked = false;

        if (upmPresent) {
            upmEval = upm.isEvaluation();
            upmError = upm.getError().isDefined();
            if (upmError) {
                // The error cause is recorded as the enum constant's name.
                upmErrorCause = upm.getError().get().name();
            }
            if (upm.getSupportEntitlementNumber().isDefined()) {
                upmSen = upm.getSupportEntitlementNumber().get();
            }
            // hasEvaluationExpired is only meaningful when Atlassian reports an evaluation.
            if (upmEval) {
                // evalBlocked stays false for a non-evaluation license, so the checker is only
                // consulted for evaluations.
                evalBlocked = evaluationChecker.hasEvaluationExpired(upm);
            }
        }

        // The count comes from the checker's stored SENs and is read whether or not a UPM license
        // is present.
        int trialCount = evaluationChecker.getSENs().size();
        int maxTrials = evaluationChecker.getMaxAllowedEvaluations();

        LicenseStatus state = resolveState(
                upmPresent, upmEval, upmError, evalBlocked, galdalinActive);

        return new LicenseStateSnapshot(
                state,
                instanceServerId,
                upm,
                upmPresent, upmEval, upmError, upmErrorCause, upmSen,
                galdalinLicenseOpt.orElse(null), galdalinActive, galdalinRawKey,
                trialCount, maxTrials);
    }

    /**
     * Determines the license state based on the following precedence:
     *
     * <ol>
     * <li>UPM paid license -> COMMERCIAL</li>
     * <li>UPM eval active (no error, not expired) -> ATLASSIAN_TRIAL_ACTIVE</li>
     * <li>UPM eval expired/error + Galdalin license -> GALDALIN_TRIAL_ACTIVE</li>
     * <li>UPM eval expired + no Galdalin -> ATLASSIAN_TRIAL_BLOCKED</li>
     * <li>Otherwise Galdalin license -> GALDALIN_TRIAL_ACTIVE</li>
     * <li>Nothing -> UNLICENSED</li>
     * </ol>
     */
    static LicenseStatus resolveState(
            boolean upmPresent,
            boolean upmEval,
            boolean upmError,
            boolean evalBlocked,
            boolean galdalinActive) {

        // A paid license that reports an error skips this branch and also the evaluation branch.
        // It can end only as GALDALIN_TRIAL_ACTIVE or UNLICENSED.
        if (upmPresent && !upmError && !upmEval) {
            return LicenseStatus.COMMERCIAL;
        }

        if (upmPresent && upmEval) {
            // Example trace: evaluation with an error, not blocked, no Galdalin trial. This check
            // fails, and so do the next two. The code then falls through to the last check and
            // returns UNLICENSED.
            if (!upmError && !evalBlocked) {
                return LicenseStatus.ATLASSIAN_TRIAL_ACTIVE;
            }
            if (galdalinActive) {
                return LicenseStatus.GALDALIN_TRIAL_ACTIVE;
            }
            // ATLASSIAN_TRIAL_BLOCKED can only come from this line, so it always implies a UPM
            // evaluation with no active Galdalin trial.
            if (evalBlocked) {
                return LicenseStatus.ATLASSIAN_TRIAL_BLOCKED;
            }
        }

        // This is reached with no UPM license, with an errored paid license, or with an errored
        // evaluation that is not blocked. An active Galdalin trial still grants access in each of
        // these cases.
        if (galdalinActive) {
            return LicenseStatus.GALDALIN_TRIAL_ACTIVE;
        }

        return LicenseStatus.UNLICENSED;
    }
}
