/*
 * Checks the strings and numbers LicenseStatePresenter derives from a resolved snapshot in three
 * situations. These are no license at all, a current trial key beside a failing UPM evaluation,
 * and a commercial UPM license. The presenter is built afresh from each resolve, after upm is
 * reassigned.
 */
package com.galdalin.licensing.trial.atlassian.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galdalin.licensing.impl.TestLicenses;
import com.galdalin.licensing.trial.atlassian.GaldalinLicenseManager;
import com.galdalin.licensing.trial.atlassian.TestUpmLicenses;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class LicenseStatePresenterTest {

    private PluginLicense upm;
    /**
     * A limit of 3 evaluations is set here and shows up as getMaxTrials; the supplier reads upm on
     * each resolve.
     */
    private final GaldalinLicenseManager manager = GaldalinLicenseManager
            .builder("app", () -> upm, new MapPluginSettingsFactory(), "SRV")
            .publicKey(TestLicenses.publicKey()).maxAllowedEvaluations(3).build();

    @Test
    void presentsTheLicenseState() throws Exception {
        LicenseStatePresenter none = new LicenseStatePresenter(manager.resolve());
        assertEquals("UNLICENSED", none.getLicenseState());
        assertEquals("No License", none.getUpmLicenseStatus());
        assertNull(none.getUpmLicenseType());
        assertFalse(none.isGaldalinLicensePresent());
        assertEquals(3, none.getMaxTrials());

        LocalDate today = LocalDate.now();
        // The key runs from yesterday to twelve days ahead, so it is active with twelve days left.
        String key = TestLicenses.key("SRV", "app", today.minusDays(1), today.plusDays(12));
        manager.storeLicense(key);
        // An evaluation with an EXPIRED error is reported as Error and not valid, while the stored
        // key still makes the state GALDALIN_TRIAL_ACTIVE.
        upm = TestUpmLicenses.license(true, "SEN-9", LicenseError.EXPIRED);
        LicenseStatePresenter trial = new LicenseStatePresenter(manager.resolve());
        assertEquals("GALDALIN_TRIAL_ACTIVE", trial.getLicenseState());
        assertEquals("Error", trial.getUpmLicenseStatus());
        assertEquals("Evaluation", trial.getUpmLicenseType());
        assertFalse(trial.isUpmLicenseValid());
        assertEquals("SEN-9", trial.getUpmLicenseSen());
        assertTrue(trial.isGaldalinLicensePresent());
        // The expiry date is shown in ISO form, and days left count from today to the end date,
        // which gives 12 here.
        assertEquals(today.plusDays(12).toString(), trial.getGaldalinExpiresOn());
        assertEquals(12, trial.getGaldalinDaysLeft());
        assertFalse(trial.isGaldalinExpired());
        assertEquals(key, trial.getGaldalinRawKey());

        // A commercial license without error reads as Active and Commercial.
        upm = TestUpmLicenses.license(false, "SEN-C", null);
        LicenseStatePresenter paid = new LicenseStatePresenter(manager.resolve());
        assertEquals("Active", paid.getUpmLicenseStatus());
        assertEquals("Commercial", paid.getUpmLicenseType());
    }
}
