/*
 * Drives GaldalinLicenseManager through in-memory plugin settings and a swappable UPM license. It
 * checks how each license source maps to a state, the precedence table of resolveState, which
 * trial keys are stored or refused, and that a stored key counts only between its dates. Keys are
 * built around today's date, so they stay valid whenever the tests run.
 */
package com.galdalin.licensing.trial.atlassian;

import static com.galdalin.licensing.trial.atlassian.LicenseStateResolver.resolveState;
import static com.galdalin.licensing.trial.atlassian.LicenseStatus.ATLASSIAN_TRIAL_ACTIVE;
import static com.galdalin.licensing.trial.atlassian.LicenseStatus.ATLASSIAN_TRIAL_BLOCKED;
import static com.galdalin.licensing.trial.atlassian.LicenseStatus.COMMERCIAL;
import static com.galdalin.licensing.trial.atlassian.LicenseStatus.GALDALIN_TRIAL_ACTIVE;
import static com.galdalin.licensing.trial.atlassian.LicenseStatus.UNLICENSED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galdalin.licensing.impl.TestLicenses;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

class GaldalinLicenseManagerTest {

    private static final String APP = "com.example.app";
    private static final String SERVER = "SRV-1";
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * The same settings are read back directly in the assertions to see the recorded evaluation
     * SENs.
     */
    private final PluginSettingsFactory settings = new MapPluginSettingsFactory();
    private PluginLicense upm;

    private GaldalinLicenseManager manager() {
        // The supplier reads the upm field on each call, so assigning upm later changes what the
        // next resolve sees; no maximum is set, so the default limit applies.
        return GaldalinLicenseManager.builder(APP, () -> upm, settings, SERVER)
                .publicKey(TestLicenses.publicKey()).build();
    }

    @Test
    void resolvesTheStateOfEachLicenseSource() throws Exception {
        GaldalinLicenseManager manager = manager();
        assertEquals(UNLICENSED, manager.resolve().getState());
        assertFalse(manager.isLicensed());

        upm = TestUpmLicenses.license(false, "SEN-C", null);
        assertEquals(COMMERCIAL, manager.resolve().getState());

        // An evaluation counts as licensed, and its SEN is recorded under the derived key, which
        // is the UPM prefix followed by 64 lowercase hex digits.
        upm = TestUpmLicenses.license(true, "SEN-1", null);
        assertTrue(manager.isLicensed());
        assertEquals(List.of("SEN-1"), settings.createGlobalSettings().get(GaldalinLicenseManager.deriveEvalStorageKey(APP)));
        assertTrue(GaldalinLicenseManager.deriveEvalStorageKey(APP).matches("com\\.atlassian\\.upm\\.license:[0-9a-f]{64}"));

        // A second evaluation SEN makes two recorded trials against the default limit of 1, so the
        // evaluation is blocked.
        upm = TestUpmLicenses.license(true, "SEN-2", null);
        LicenseStateSnapshot blocked = manager.resolve();
        assertEquals(ATLASSIAN_TRIAL_BLOCKED, blocked.getState());
        assertEquals(2, blocked.getTrialCount());
        assertEquals(1, blocked.getMaxTrials());

        // A valid trial key for this server and app, running from yesterday, lifts the blocked
        // state.
        manager.storeLicense(TestLicenses.key(SERVER, APP, TODAY.minusDays(1), TODAY.plusDays(10)));
        assertEquals(GALDALIN_TRIAL_ACTIVE, manager.resolve().getState());
    }

    /**
     * Each row pins one combination of the five flags. In every row where the third flag is set,
     * the fifth flag alone picks GALDALIN_TRIAL_ACTIVE or UNLICENSED, whatever the second says.
     * With the first flag false and the fifth true, the result is also GALDALIN_TRIAL_ACTIVE.
     */
    @Test
    void statePrecedence() {
        assertEquals(COMMERCIAL, resolveState(true, false, false, false, true));
        assertEquals(ATLASSIAN_TRIAL_ACTIVE, resolveState(true, true, false, false, true));
        assertEquals(GALDALIN_TRIAL_ACTIVE, resolveState(true, true, true, false, true));
        assertEquals(ATLASSIAN_TRIAL_BLOCKED, resolveState(true, true, false, true, false));
        assertEquals(UNLICENSED, resolveState(true, true, true, false, false));
        assertEquals(GALDALIN_TRIAL_ACTIVE, resolveState(true, false, true, false, true));
        assertEquals(UNLICENSED, resolveState(true, false, true, false, false));
        assertEquals(GALDALIN_TRIAL_ACTIVE, resolveState(false, false, false, false, true));
    }

    @Test
    void keepsAndRefusesTrialLicenseKeys() throws Exception {
        GaldalinLicenseManager manager = manager();
        String good = TestLicenses.key(SERVER, APP, TODAY, TODAY.plusDays(30));

        assertEquals(APP, manager.storeLicense(good).getAppKey());
        assertEquals(good, manager.getRawLicense());
        // Each refusal has its own subclass: another server, another app, an end date in the past,
        // and a string that fails verification.
        assertThrows(LicenseServerMismatchException.class,
                () -> manager.storeLicense(TestLicenses.key("OTHER", APP, TODAY, TODAY.plusDays(30))));
        assertThrows(LicenseAppMismatchException.class,
                () -> manager.storeLicense(TestLicenses.key(SERVER, "other.app", TODAY, TODAY.plusDays(30))));
        assertThrows(LicenseExpiredException.class,
                () -> manager.storeLicense(TestLicenses.key(SERVER, APP, TODAY.minusDays(30), TODAY.minusDays(1))));
        assertThrows(LicenseVerificationFailedException.class, () -> manager.storeLicense("bm90IGEga2V5"));
        // Refused keys leave the previously stored key in place.
        assertEquals(good, manager.getRawLicense());

        // After clearing, no raw key remains and the state falls back to UNLICENSED.
        manager.clearLicense();
        assertNull(manager.getRawLicense());
        assertEquals(UNLICENSED, manager.resolve().getState());
    }

    @Test
    void aStoredKeyCountsOnlyInsideItsDates() throws Exception {
        GaldalinLicenseManager manager = manager();
        // A key whose start is two days ahead is stored, yet resolves to UNLICENSED while the
        // snapshot still carries the parsed license.
        manager.storeLicense(TestLicenses.key(SERVER, APP, TODAY.plusDays(2), TODAY.plusDays(30)));

        LicenseStateSnapshot snapshot = manager.resolve();
        assertEquals(UNLICENSED, snapshot.getState());
        assertFalse(snapshot.isGaldalinTrialActive());
        assertEquals(TODAY.plusDays(2), snapshot.getGaldalinLicense().getStartDate());
    }
}
