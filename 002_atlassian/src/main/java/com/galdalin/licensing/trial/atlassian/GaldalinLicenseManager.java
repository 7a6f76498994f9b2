package com.galdalin.licensing.trial.atlassian;

import com.galdalin.licensing.TrialLicenseData;
import com.galdalin.licensing.triallimit.atlassian.AtlassianDcTrialLimitChecker;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.apache.commons.codec.digest.DigestUtils;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.function.Supplier;

/**
 * License manager for Atlassian apps that gates runtime behavior across three distinct tiers: paid commercial
 * licenses (via UPM), Atlassian's built-in evaluation trial, and an Galdalin custom trial license. State is exposed
 * through an immutable {@link LicenseStateSnapshot} and resolved on every {@link #resolve()} call, they are not cached.
 */
public class GaldalinLicenseManager {

    static final int DEFAULT_MAX_ALLOWED_EVALUATIONS = 1;
    /** Storage key prefix under which evaluations are tracked. */
    static final String EVAL_STORAGE_KEY_PREFIX = "com.atlassian.upm.license:";

    /** Default public key used to verify Galdalin trial licenses. */
    static final String DEFAULT_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwXPVJWkr/aRlJOEYljmW5qu8sU4MVXU8sPm8pPlAJpLPR7trsnb//Tlf5VfcNZjjF0AAteacI2gkax707PDQ91JZgDmx78t18KVHHxf3VeeQMFOAR5UvQfUfK3Lpoymz6r0oNM/LR/C/nnuKxWuwz6Z2oe9I3Swg1DnjL+Vxe8ETBhs6+1NqlLkWCyAWfQa+5diA57cyc5/FyVu1arizNxoP+mDNbOelMem8vm1UriMbwSZbHhrFgGfijl9Mq3Zn3fwRcEwIicDlPNBpeREF18s1cx4+tcA88KXxJqVdLTpztjSW9C+7+wpIQByrLNHzj4O36aIfDq6y5GkddLSeywIDAQAB";

    private final LicenseStateResolver resolver;
    private final GaldalinTrialLicenseService trialService;
    private final String pluginKey;

    public GaldalinLicenseManager(
            String pluginKey,
            Supplier<PluginLicense> licenseSupplier,
            PluginSettingsFactory pluginSettingsFactory,
            String serverId) {
        this(pluginKey, licenseSupplier, pluginSettingsFactory, serverId, DEFAULT_MAX_ALLOWED_EVALUATIONS, DEFAULT_PUBLIC_KEY, null);
    }

    private GaldalinLicenseManager(
            String pluginKey,
            Supplier<PluginLicense> licenseSupplier,
            PluginSettingsFactory pluginSettingsFactory,
            String serverId,
            int maxAllowedEvaluations,
            String publicKey,
            String evalStorageKey) {
        this.pluginKey = pluginKey;

        String effectiveEvalStorageKey = evalStorageKey != null
                ? evalStorageKey
                : deriveEvalStorageKey(pluginKey);

        AtlassianDcTrialLimitChecker evaluationChecker =
                new AtlassianDcTrialLimitChecker(pluginSettingsFactory, effectiveEvalStorageKey, maxAllowedEvaluations);

        this.trialService = new GaldalinTrialLicenseService(pluginSettingsFactory, pluginKey, publicKey, serverId);

        this.resolver = new LicenseStateResolver(licenseSupplier, evaluationChecker, trialService);
    }

    /**
     * Derives the evaluation storage key from a plugin key using SHA-256.
     */
    static String deriveEvalStorageKey(String pluginKey) {
        String hashed = DigestUtils.sha256Hex(pluginKey);
        return EVAL_STORAGE_KEY_PREFIX + hashed;
    }

    public static Builder builder(
            String pluginKey,
            Supplier<PluginLicense> licenseSupplier,
            PluginSettingsFactory pluginSettingsFactory,
            String serverId) {
        return new Builder(pluginKey, licenseSupplier, pluginSettingsFactory, serverId);
    }

    /**
     * Resolves the current license state. Reads UPM license state, evaluation usage, and stored Galdalin license data.
     * Does not cache, state is derived fresh on every call.
     */
    public LicenseStateSnapshot resolve() {
        return resolver.resolve();
    }

    /** Returns true if the app is in any licensed or trial state. Callers needing specifics should use {@link #resolve()}. */
    public boolean isLicensed() {
        LicenseStatus state = resolve().getState();
        return isLicensed(state);
    }

    /** Maps a status to a boolean "is this app allowed to run?" without re-fetching. */
    static boolean isLicensed(LicenseStatus state) {
        return state == LicenseStatus.COMMERCIAL
                || state == LicenseStatus.ATLASSIAN_TRIAL_ACTIVE
                || state == LicenseStatus.GALDALIN_TRIAL_ACTIVE;
    }

    public TrialLicenseData storeLicense(String licenseKey) throws LicenseValidationException {
        return trialService.storeLicense(licenseKey);
    }

    public void clearLicense() {
        trialService.clearLicense();
    }

    public String getRawLicense() {
        return trialService.getRawLicense();
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public static final class Builder {
        private final String pluginKey;
        private final Supplier<PluginLicense> licenseSupplier;
        private final PluginSettingsFactory pluginSettingsFactory;
        private final String serverId;
        private int maxAllowedEvaluations = DEFAULT_MAX_ALLOWED_EVALUATIONS;
        private String publicKey = DEFAULT_PUBLIC_KEY;
        private String evalStorageKey;

        private Builder(
                String pluginKey,
                Supplier<PluginLicense> licenseSupplier,
                PluginSettingsFactory pluginSettingsFactory,
                String serverId) {
            this.pluginKey = pluginKey;
            this.licenseSupplier = licenseSupplier;
            this.pluginSettingsFactory = pluginSettingsFactory;
            this.serverId = serverId;
        }

        public Builder maxAllowedEvaluations(int maxAllowedEvaluations) {
            this.maxAllowedEvaluations = maxAllowedEvaluations;
            return this;
        }

        public Builder publicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        /**
         * Overrides the evaluation storage key. When omitted, the key is derived from the plugin key
         * via SHA-256.
         */
        public Builder evalStorageKey(String evalStorageKey) {
            this.evalStorageKey = evalStorageKey;
            return this;
        }

        public GaldalinLicenseManager build() {
            return new GaldalinLicenseManager(
                    pluginKey, licenseSupplier, pluginSettingsFactory, serverId,
                    maxAllowedEvaluations, publicKey, evalStorageKey);
        }
    }
}
