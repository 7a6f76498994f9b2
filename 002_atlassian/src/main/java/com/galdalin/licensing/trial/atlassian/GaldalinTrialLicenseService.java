/*
 * Keeps one signed trial license string per plugin key in plugin settings and checks it against
 * this instance. storeLicense verifies the signature and checks server ID, app key and end date
 * before it saves the raw string. retrieveLicense re-verifies the stored string on every read.
 * isValid builds on retrieveLicense and adds the date-window and server/app checks.
 */
package com.galdalin.licensing.trial.atlassian;

import com.galdalin.licensing.TrialLicenseData;
import com.galdalin.licensing.impl.LicenseVerifier;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.apache.commons.codec.digest.DigestUtils;

import java.time.LocalDate;
import java.util.Optional;

public class GaldalinTrialLicenseService {

    private static final String STORAGE_KEY_PREFIX = "com.galdalin.licensing.trial:";

    private final String pluginKey;
    private final String serverId;
    private final GaldalinTrialLicenseStorage storage;
    private final LicenseVerifier verifier;

    public GaldalinTrialLicenseService(PluginSettingsFactory pluginSettingsFactory,
                                       String pluginKey,
                                       String publicKey,
                                       String serverId) {
        this.pluginKey = pluginKey;
        this.serverId = serverId;

        // sha256Hex yields 64 lowercase hex characters, so every plugin key maps to a fixed-length
        // key under the prefix, and different plugin keys get separate storage slots.
        String hashedPluginKey = DigestUtils.sha256Hex(pluginKey);
        String storageKey = STORAGE_KEY_PREFIX + hashedPluginKey;
        this.storage = new GaldalinTrialLicenseStorage(pluginSettingsFactory, storageKey);

        this.verifier = new LicenseVerifier(publicKey);
    }

    public String getServerId() {
        return serverId;
    }

    public TrialLicenseData storeLicense(String encodedLicense) throws LicenseValidationException {
        // Verify signature once at storage time. Don't call isValid() here — it re-verifies.
        TrialLicenseData data;
        try {
            data = verifier.verifyLicense(encodedLicense);
        } catch (Exception e) {
            // Every exception from verification, checked or runtime, is rethrown as this one type
            // with the original kept as its cause.
            throw new LicenseVerificationFailedException("Failed to verify license", e);
        }

        // Checks run in order: server, then app, then expiry. The first failure throws, so nothing
        // is saved unless every check passes.
        if (!data.getServerId().equals(serverId)) {
            throw new LicenseServerMismatchException("The provided license was issued for a different Server ID.");
        }

        if (!data.getAppKey().equals(pluginKey)) {
            throw new LicenseAppMismatchException("The provided license was issued for a different application.");
        }

        // The end date counts as valid, because isBefore(today) is false on the last day. The
        // start date is not checked, so a license that starts later can be stored, and isValid
        // returns false until it starts.
        if (data.getEndDate().isBefore(LocalDate.now())) {
            throw new LicenseExpiredException("The provided license key has already expired.");
        }

        // Only the encoded string is persisted, not the parsed data, so each later read verifies
        // it again.
        storage.setRawLicense(encodedLicense);
        return data;
    }

    public Optional<TrialLicenseData> retrieveLicense() {
        String raw = storage.getRawLicense();
        // A null or empty stored value both mean no license.
        if (raw == null || raw.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(verifier.verifyLicense(raw));
        } catch (Exception e) {
            // A stored value that no longer verifies reads as no license instead of raising an
            // error.
            return Optional.empty();
        }
    }

    /**
     * Checks if a stored Galdalin license is valid within its date range and matches
     * the current server and app key. Performs signature verification on each call.
     */
    public boolean isValid() {
        Optional<TrialLicenseData> license = retrieveLicense();
        if (!license.isPresent()) {
            return false;
        }
        TrialLicenseData data = license.get();
        LocalDate today = LocalDate.now();
        // Both bounds count as valid: the license is active from its start date through its end
        // date. It is inactive the day before the start and the day after the end.
        if (today.isBefore(data.getStartDate()) || today.isAfter(data.getEndDate())) {
            return false;
        }
        if (!data.getServerId().equals(serverId)) {
            return false;
        }
        return data.getAppKey().equals(pluginKey);
    }

    /** Returns the raw encoded license string, or null if none is stored. */
    public String getRawLicense() {
        // Returns the stored value as-is, without verification, so it can be non-null even when
        // retrieveLicense is empty.
        return storage.getRawLicense();
    }

    public void clearLicense() {
        storage.clear();
    }
}
