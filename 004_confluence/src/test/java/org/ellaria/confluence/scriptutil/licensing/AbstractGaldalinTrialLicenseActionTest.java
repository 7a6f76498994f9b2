/*
 * Drives the license action's input, update and delete steps against a GaldalinLicenseManager
 * built with a test public key, server ID SRV and app key APP. The action is an anonymous subclass
 * that supplies the manager and the display-name key. update reads the licenseKey parameter from
 * the request on ServletContextThreadLocal, so each call sets a fresh request and clear removes it
 * after every test. Messages and errors build up in lists across calls, so last picks the newest.
 */
package org.ellaria.confluence.scriptutil.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.galdalin.licensing.impl.TestLicenses;
import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AbstractGaldalinTrialLicenseActionTest {

    private static final String APP = "com.example.app";
    private static final LocalDate TODAY = LocalDate.now();

    private final UserManager userManager = new UserManager();
    private final GaldalinLicenseManager manager = GaldalinLicenseManager
            .builder(APP, () -> null, new MapPluginSettingsFactory(), "SRV").publicKey(TestLicenses.publicKey()).build();
    private final AbstractGaldalinTrialLicenseAction action = new AbstractGaldalinTrialLicenseAction(userManager) {
        @Override
        protected GaldalinLicenseManager getGaldalinLicenseManager() {
            return manager;
        }

        @Override
        protected String getPluginDisplayNameI18nKey() {
            return "example.app.name";
        }
    };

    @AfterEach
    void clear() {
        ServletContextThreadLocal.setRequest(null);
    }

    private String update(String licenseKey) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("licenseKey", licenseKey);
        ServletContextThreadLocal.setRequest(request);
        return action.update();
    }

    private static String last(List<String> texts) {
        // Expects a non-empty list; an empty one throws IndexOutOfBoundsException.
        return texts.get(texts.size() - 1);
    }

    @Test
    void anAdminStoresAndRemovesATrialLicense() throws Exception {
        UserProfile admin = new UserProfile("admin");
        userManager.setRemoteUser(admin);
        // Only a user registered as admin may manage the license; being the remote user is not
        // enough.
        userManager.addAdmin(admin.getUserKey());
        assertEquals("input", action.input());
        assertEquals("UNLICENSED", action.getLicenseTabLicenseState());

        String key = TestLicenses.key("SRV", APP, TODAY, TODAY.plusDays(20));
        // The key is pasted with a line break and spaces inside it, and the stored raw key equals
        // the unbroken key, so that whitespace is removed before saving.
        assertEquals("success", update(key.substring(0, 30) + "\n " + key.substring(30)));
        assertEquals("The license key was saved.", last(action.getActionMessages()));
        assertEquals("GALDALIN_TRIAL_ACTIVE", action.getLicenseTabLicenseState());
        assertTrue(action.getLicenseTabGaldalinLicensePresent());
        // Issued today and ending in 20 days, the trial shows as active with 20 days left.
        assertEquals(20, action.getLicenseTabGaldalinDaysLeft());
        assertEquals(key, action.getLicenseTabGaldalinRawKey());
        // The heading is the display-name key followed by License.
        assertEquals("example.app.name License", action.getLicensePageHeading());

        // Deleting the key returns the state to UNLICENSED.
        assertEquals("success", action.delete());
        assertEquals("The license key was removed.", last(action.getActionMessages()));
        assertEquals("UNLICENSED", action.getLicenseTabLicenseState());
    }

    @Test
    void refusesNonAdminsAndBadKeys() throws Exception {
        userManager.setRemoteUser(new UserProfile("user"));
        // Each of the three steps refuses the non-admin with the same error, so the list holds
        // three copies.
        assertEquals("error", action.input());
        assertEquals("error", update(TestLicenses.key("SRV", APP, TODAY, TODAY.plusDays(20))));
        assertEquals("error", action.delete());
        assertEquals(java.util.Collections.nCopies(3, "You must be an administrator to manage the license."), action.getActionErrors());

        userManager.addAdmin(new UserProfile("user").getUserKey());
        // A blank key is rejected before any verification.
        assertEquals("error", update(" "));
        assertEquals("Please provide a license key.", last(action.getActionErrors()));
        // Keys that fail verification, name another server or app, or have ended are each refused
        // with their own message, and none of them is stored.
        update("bm90IGEga2V5");
        assertEquals("The license key could not be verified: Failed to verify license", last(action.getActionErrors()));
        update(TestLicenses.key("OTHER", APP, TODAY, TODAY.plusDays(20)));
        assertEquals("The license key was issued for a different Server ID.", last(action.getActionErrors()));
        update(TestLicenses.key("SRV", "other.app", TODAY, TODAY.plusDays(20)));
        assertEquals("The license key was issued for a different app.", last(action.getActionErrors()));
        // This key ran from nine days ago to two days ago, so it has already expired.
        update(TestLicenses.key("SRV", APP, TODAY.minusDays(9), TODAY.minusDays(2)));
        assertEquals("The license key has already expired.", last(action.getActionErrors()));
        assertEquals(null, manager.getRawLicense());
    }
}
