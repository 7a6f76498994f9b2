/*
 * Gives a Velocity template values from a license tab model that may be absent, so the template
 * never tests the model for null itself. Each method reads a single getter and returns its value
 * unchanged. The class keeps no fields, so there is no shared state and no order in which calls
 * must be made.
 */
package org.ellaria.confluence.scriptutil.licensing;

/**
 * Velocity-callable methods that expose the fields on
 * {@link LicenseConfigTabModel} for the license config tab.
 * Each method is a one-liner that delegates to a JavaBean getter and
 * returns {@code null}, {@code false} or {@code 0} when the model is null.
 */
public final class LicenseConfigTabVelocitySupport {

    /**
     * The private constructor stops instances from being made, so every caller goes through the
     * static methods.
     */
    private LicenseConfigTabVelocitySupport() {
    }

    public static String licenseState(LicenseConfigTabModel model) {
        return model == null ? null : model.getLicenseState();
    }

    public static boolean upmLicensePresent(LicenseConfigTabModel model) {
        // A missing model reads as no license present, so a template's presence check takes the
        // same branch for null as for a model reporting none.
        return model == null ? false : model.getUpmLicensePresent();
    }

    public static boolean upmLicenseValid(LicenseConfigTabModel model) {
        // Likewise a null model counts as invalid and never as valid.
        return model == null ? false : model.getUpmLicenseValid();
    }

    public static String upmLicenseStatus(LicenseConfigTabModel model) {
        return model == null ? null : model.getUpmLicenseStatus();
    }

    public static String upmLicenseSen(LicenseConfigTabModel model) {
        return model == null ? null : model.getUpmLicenseSen();
    }

    public static String upmLicenseType(LicenseConfigTabModel model) {
        return model == null ? null : model.getUpmLicenseType();
    }

    public static boolean galdalinLicensePresent(LicenseConfigTabModel model) {
        return model == null ? false : model.getGaldalinLicensePresent();
    }

    public static String galdalinLicenseId(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinLicenseId();
    }

    public static String galdalinAppKey(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinAppKey();
    }

    public static String galdalinServerId(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinServerId();
    }

    public static String galdalinActiveSince(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinActiveSince();
    }

    public static String galdalinExpiresOn(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinExpiresOn();
    }

    public static boolean galdalinExpired(LicenseConfigTabModel model) {
        // A null model reports not expired while the days-left method gives 0, so a template
        // seeing both cannot tell a missing model from a real one without checking presence too.
        return model == null ? false : model.getGaldalinExpired();
    }

    public static long galdalinDaysLeft(LicenseConfigTabModel model) {
        // The 0L fallback means a template printing days left for a null model shows 0 rather than
        // an empty value.
        return model == null ? 0L : model.getGaldalinDaysLeft();
    }

    public static String galdalinRawKey(LicenseConfigTabModel model) {
        return model == null ? null : model.getGaldalinRawKey();
    }

    public static String instanceServerId(LicenseConfigTabModel model) {
        return model == null ? null : model.getInstanceServerId();
    }

    public static String pluginName(LicenseConfigTabModel model) {
        return model == null ? null : model.getPluginName();
    }

    public static String pluginKey(LicenseConfigTabModel model) {
        return model == null ? null : model.getPluginKey();
    }
}
