/*
 * Holds a fixed view of the combined plugin and Atlassian license state for the license
 * configuration page. The factory method resolves the manager's state once, wraps it in a
 * LicenseStatePresenter, and stores it with the plugin key and display name. After that, every
 * getter reads from that presenter, so the values do not change until a new model is built, as
 * loadState does on each action. Getters that touch the presenter fall back to null, false or 0
 * when it is absent. Boolean properties are also exposed with a get prefix alongside the is form.
 */
package org.ellaria.confluence.scriptutil.licensing;

import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.ui.LicenseStatePresenter;

/**
 * Snapshot of the Galdalin + Atlassian license state for the
 * license configuration page and its Velocity fragments.
 */
public final class LicenseConfigTabModel {

    private final LicenseStatePresenter presenter;
    private final String pluginName;
    private final String pluginKey;

    /**
     * @param licensing          manager for the plugin used to resolve UPM + trial state
     * @param pluginDisplayName  plugin display name (from message bundle, e.g. via {@code getText("i18n.key")})
     */
    public static LicenseConfigTabModel from(GaldalinLicenseManager licensing, String pluginDisplayName) {
        // resolve runs exactly once per model, so a license stored after this call shows only in a
        // newly built model.
        return new LicenseConfigTabModel(
                new LicenseStatePresenter(licensing.resolve()),
                licensing.getPluginKey(),
                pluginDisplayName);
    }

    /**
     * Takes the key before the name, the reverse of the factory's argument order, so the factory
     * passes getPluginKey first and the display name second.
     */
    private LicenseConfigTabModel(LicenseStatePresenter presenter, String pluginKey, String pluginName) {
        this.presenter = presenter;
        this.pluginKey = pluginKey;
        this.pluginName = pluginName;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getInstanceServerId() {
        return presenter != null ? presenter.getInstanceServerId() : null;
    }

    public String getLicenseState() {
        return presenter != null ? presenter.getLicenseState() : null;
    }

    /**
     * Returns 0 when there is no presenter, and getMaxTrials does the same.
     */
    public int getTrialCount() {
        return presenter != null ? presenter.getTrialCount() : 0;
    }

    public int getMaxTrials() {
        return presenter != null ? presenter.getMaxTrials() : 0;
    }

    public boolean isUpmLicensePresent() {
        return presenter != null && presenter.isUpmLicensePresent();
    }

    /** Same as {@link #isUpmLicensePresent()}, for Velocity. */
    public boolean getUpmLicensePresent() {
        return isUpmLicensePresent();
    }

    public boolean isUpmLicenseValid() {
        return presenter != null && presenter.isUpmLicenseValid();
    }

    public boolean getUpmLicenseValid() {
        return isUpmLicenseValid();
    }

    public String getUpmLicenseStatus() {
        return presenter != null ? presenter.getUpmLicenseStatus() : null;
    }

    public String getUpmLicenseSen() {
        return presenter != null ? presenter.getUpmLicenseSen() : null;
    }

    public String getUpmLicenseType() {
        return presenter != null ? presenter.getUpmLicenseType() : null;
    }

    public boolean isGaldalinLicensePresent() {
        return presenter != null && presenter.isGaldalinLicensePresent();
    }

    /**
     * A get-prefixed copy of isGaldalinLicensePresent, matching getUpmLicensePresent and
     * getUpmLicenseValid.
     */
    public boolean getGaldalinLicensePresent() {
        return isGaldalinLicensePresent();
    }

    public String getGaldalinLicenseId() {
        return presenter != null ? presenter.getGaldalinLicenseId() : null;
    }

    public String getGaldalinServerId() {
        return presenter != null ? presenter.getGaldalinServerId() : null;
    }

    public String getGaldalinAppKey() {
        return presenter != null ? presenter.getGaldalinAppKey() : null;
    }

    public String getGaldalinActiveSince() {
        return presenter != null ? presenter.getGaldalinActiveSince() : null;
    }

    public String getGaldalinExpiresOn() {
        return presenter != null ? presenter.getGaldalinExpiresOn() : null;
    }

    public boolean isGaldalinExpired() {
        return presenter != null && presenter.isGaldalinExpired();
    }

    public boolean getGaldalinExpired() {
        return isGaldalinExpired();
    }

    /**
     * Returns 0L when there is no presenter, which reads the same as a license with no days left.
     */
    public long getGaldalinDaysLeft() {
        return presenter != null ? presenter.getGaldalinDaysLeft() : 0L;
    }

    public String getGaldalinRawKey() {
        return presenter != null ? presenter.getGaldalinRawKey() : null;
    }
}
