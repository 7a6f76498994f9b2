/*
 * Base class for a Confluence admin action that shows, installs and removes a plugin license
 * through a GaldalinLicenseManager that the subclass supplies. Each entry point (input, update and
 * delete) first checks that the current SAL user is an administrator; if not, it adds an error and
 * returns ERROR without loading any state. Otherwise it does its work and then calls loadState,
 * which rebuilds the LicenseConfigTabModel snapshot that Velocity reads through the flattened
 * getLicenseTab* getters. The submitted key comes straight from the licenseKey request parameter,
 * not from the setter.
 */
package org.ellaria.confluence.scriptutil.licensing;

import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.LicenseAppMismatchException;
import com.galdalin.licensing.trial.atlassian.LicenseExpiredException;
import com.galdalin.licensing.trial.atlassian.LicenseServerMismatchException;
import com.galdalin.licensing.trial.atlassian.LicenseValidationException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

public abstract class AbstractGaldalinTrialLicenseAction extends ConfluenceActionSupport {
    private static final long serialVersionUID = 1L;

    /**
     * Used only for the administrator check on the remote user of the current request.
     */
    private final UserManager salUserManager;

    /** Snapshot for Velocity; refreshed by {@link #loadState()}. */
    private LicenseConfigTabModel licenseConfigTab;

    protected AbstractGaldalinTrialLicenseAction(UserManager salUserManager) {
        this.salUserManager = salUserManager;
    }

    /**
     * {@link GaldalinLicenseManager} for the app.
     */
    protected abstract GaldalinLicenseManager getGaldalinLicenseManager();

    /** i18n key of the plugin display name (e.g. {@code my.plugin.name}). */
    protected abstract String getPluginDisplayNameI18nKey();

    @Override
    public String input() throws Exception {
        // The check runs before loadState, so a refused user leaves licenseConfigTab null, and
        // isLicenseConfigTabPresent then reports false to the template.
        if (!hasSalAdministratorPermission()) {
            addActionError(getText("galdalin.license.error.adminRequired"));
            return ERROR;
        }
        loadState();
        return INPUT;
    }

    public String update() throws Exception {
        if (!hasSalAdministratorPermission()) {
            addActionError(getText("galdalin.license.error.adminRequired"));
            return ERROR;
        }

        String submittedLicenseKey = getSubmittedLicenseKeyFromRequest();
        // Removes every run of whitespace, including runs inside the key, so a pasted key such as
        // "AB CD\nEF" is stored as "ABCDEF".
        final String normalizedKey = (submittedLicenseKey != null) ? submittedLicenseKey.replaceAll("\\s+", "") : null;

        // A missing parameter or one made only of whitespace, such as " \n ", is rejected before
        // the license manager is touched.
        if (normalizedKey == null || normalizedKey.isEmpty()) {
            addActionError(getText("galdalin.license.error.provideValidKey"));
            loadState();
            return ERROR;
        }

        GaldalinLicenseManager licensing = getGaldalinLicenseManager();
        // Each known failure maps to its own message key, and the final Exception catch takes
        // anything else, so a failed store never leaves this method as an exception. Every error
        // path still reloads the state so the page can render.
        try {
            licensing.storeLicense(normalizedKey);
            addActionMessage(getText("galdalin.license.success.updated"));
        } catch (final LicenseServerMismatchException exception) {
            addActionError(getText("galdalin.license.error.wrong_server_id"));
            loadState();
            return ERROR;
        } catch (final LicenseAppMismatchException exception) {
            addActionError(getText("galdalin.license.error.wrong_app_key"));
            loadState();
            return ERROR;
        } catch (final LicenseExpiredException exception) {
            addActionError(getText("galdalin.license.error.license_expired"));
            loadState();
            return ERROR;
        } catch (final LicenseValidationException exception) {
            // This is the only branch whose exception text reaches the user, and that text is
            // first flattened and shortened.
            final String detail = safeExceptionDetail(exception);
            addActionError(getText("galdalin.license.error.verification_failed_with_detail",
                    java.util.Collections.singletonList(detail)));
            loadState();
            return ERROR;
        } catch (final Exception exception) {
            addActionError(getText("galdalin.license.error.unexpected"));
            loadState();
            return ERROR;
        }

        // Reloading after a successful store makes the page show the key that was just saved.
        loadState();
        return SUCCESS;
    }

    public String delete() throws Exception {
        if (!hasSalAdministratorPermission()) {
            addActionError(getText("galdalin.license.error.adminRequired"));
            return ERROR;
        }

        try {
            // Any failure to clear is shown only as the generic unexpected-error message.
            getGaldalinLicenseManager().clearLicense();
        } catch (final Exception exception) {
            addActionError(getText("galdalin.license.error.unexpected"));
            loadState();
            return ERROR;
        }

        addActionMessage(getText("galdalin.license.success.removed"));
        loadState();
        return SUCCESS;
    }

    /**
     * Resolves the license state afresh on each call, and the display name is translated from the
     * subclass's i18n key.
     */
    private void loadState() {
        this.licenseConfigTab = LicenseConfigTabModel.from(getGaldalinLicenseManager(),
                getText(getPluginDisplayNameI18nKey()));
    }

    private boolean hasSalAdministratorPermission() {
        UserProfile user = salUserManager.getRemoteUser();
        // An anonymous request (null remote user) is refused without calling isAdmin.
        return user != null && salUserManager.isAdmin(user.getUserKey());
    }

    private static String getSubmittedLicenseKeyFromRequest() {
        // Gives null when no request is bound to the current thread, and update treats that the
        // same as an empty key.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        return request != null ? request.getParameter("licenseKey") : null;
    }

    /** Single-line, truncated preview for {@code addActionError}. */
    private static String safeExceptionDetail(Exception e) {
        // A null message gives the simple class name instead. Otherwise "Bad\r\nsignature\t"
        // becomes "Bad signature", and a message longer than 180 characters is cut to 180
        // characters plus an ellipsis.
        String msg = e.getMessage();
        if (msg == null) {
            return e.getClass().getSimpleName();
        }
        msg = msg.replaceAll("[\\r\\n\\t]+", " ").trim();
        return msg.length() > 180 ? msg.substring(0, 180) + "…" : msg;
    }

    /** No-op; the submitted key is read from the request parameter {@code licenseKey}. */
    public void setLicenseKey(String licenseKey) {}

    public LicenseConfigTabModel getLicenseConfigTab() {
        return licenseConfigTab;
    }

    public boolean isLicenseConfigTabPresent() {
        return licenseConfigTab != null;
    }

    /** Heading for the license configuration page ({@code galdalin.license.page.title} with plugin name). */
    public String getLicensePageHeading() {
        // Falls back to translating the i18n key when there is no snapshot, for example after a
        // failed admin check, or when the snapshot's name is empty.
        String displayName = licenseConfigTab != null ? licenseConfigTab.getPluginName() : null;
        if (displayName == null || displayName.isEmpty()) {
            displayName = getText(getPluginDisplayNameI18nKey());
        }
        return getText("galdalin.license.page.title", Collections.singletonList(displayName));
    }

    // Velocity: flattened getLicenseTab* accessors for the properties of LicenseConfigTabModel.

    public String getLicenseTabLicenseState() {
        // Each getLicenseTab* getter passes the current snapshot, which is still null until
        // loadState has run, to LicenseConfigTabVelocitySupport.
        return LicenseConfigTabVelocitySupport.licenseState(licenseConfigTab);
    }

    public boolean getLicenseTabUpmLicensePresent() {
        return LicenseConfigTabVelocitySupport.upmLicensePresent(licenseConfigTab);
    }

    public boolean getLicenseTabUpmLicenseValid() {
        return LicenseConfigTabVelocitySupport.upmLicenseValid(licenseConfigTab);
    }

    public String getLicenseTabUpmLicenseStatus() {
        return LicenseConfigTabVelocitySupport.upmLicenseStatus(licenseConfigTab);
    }

    public String getLicenseTabUpmLicenseSen() {
        return LicenseConfigTabVelocitySupport.upmLicenseSen(licenseConfigTab);
    }

    public String getLicenseTabUpmLicenseType() {
        return LicenseConfigTabVelocitySupport.upmLicenseType(licenseConfigTab);
    }

    public boolean getLicenseTabGaldalinLicensePresent() {
        return LicenseConfigTabVelocitySupport.galdalinLicensePresent(licenseConfigTab);
    }

    public String getLicenseTabGaldalinLicenseId() {
        return LicenseConfigTabVelocitySupport.galdalinLicenseId(licenseConfigTab);
    }

    public String getLicenseTabGaldalinAppKey() {
        return LicenseConfigTabVelocitySupport.galdalinAppKey(licenseConfigTab);
    }

    public String getLicenseTabGaldalinServerId() {
        return LicenseConfigTabVelocitySupport.galdalinServerId(licenseConfigTab);
    }

    public String getLicenseTabGaldalinActiveSince() {
        return LicenseConfigTabVelocitySupport.galdalinActiveSince(licenseConfigTab);
    }

    public String getLicenseTabGaldalinExpiresOn() {
        return LicenseConfigTabVelocitySupport.galdalinExpiresOn(licenseConfigTab);
    }

    public boolean getLicenseTabGaldalinExpired() {
        return LicenseConfigTabVelocitySupport.galdalinExpired(licenseConfigTab);
    }

    public long getLicenseTabGaldalinDaysLeft() {
        return LicenseConfigTabVelocitySupport.galdalinDaysLeft(licenseConfigTab);
    }

    public String getLicenseTabGaldalinRawKey() {
        return LicenseConfigTabVelocitySupport.galdalinRawKey(licenseConfigTab);
    }

    public String getLicenseTabInstanceServerId() {
        return LicenseConfigTabVelocitySupport.instanceServerId(licenseConfigTab);
    }

    public String getLicenseTabPluginName() {
        return LicenseConfigTabVelocitySupport.pluginName(licenseConfigTab);
    }

    public String getLicenseTabPluginKey() {
        return LicenseConfigTabVelocitySupport.pluginKey(licenseConfigTab);
    }
}
