/*
 * Turns a LicenseStateSnapshot into fixed strings, booleans and numbers for display. The
 * constructor reads the snapshot once and works out every derived value: the three-way UPM status,
 * the UPM licence type, and the GaldaLin expiry flag and day count. Dates are compared against the
 * current date at construction time, so a presenter reflects the day it was built. The getters
 * only return the stored values.
 */
package com.galdalin.licensing.trial.atlassian.ui;

import com.galdalin.licensing.TrialLicenseData;
import com.galdalin.licensing.trial.atlassian.LicenseStateSnapshot;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * UI projection of a {@link LicenseStateSnapshot}, exposing its values as
 * plain strings, booleans and numbers.
 */
public final class LicenseStatePresenter
{
    // -----------------------------------------------------------------------
    // Trial / instance info
    // -----------------------------------------------------------------------
    private final String licenseState;
    private final int trialCount;
    private final int maxTrials;
    private final String instanceServerId;

    // -----------------------------------------------------------------------
    // UPM license
    // -----------------------------------------------------------------------
    private final boolean upmLicensePresent;
    private final boolean upmLicenseValid;
    /**
     * Set in the constructor to one of the three listed strings, chosen by licence presence first
     * and the error flag second.
     */
    private final String upmLicenseStatus;   // "Active" | "Error" | "No License"
    private final String upmLicenseSen;
    /**
     * Null only in the "No License" case; when the licence is present it is set even if the
     * licence is in error.
     */
    private final String upmLicenseType;     // "Evaluation" | "Commercial" | null

    // -----------------------------------------------------------------------
    // GaldaLin license
    // -----------------------------------------------------------------------
    private final boolean galdalinLicensePresent;
    private final String galdalinLicenseId;
    private final String galdalinAppKey;
    private final String galdalinServerId;
    private final String galdalinActiveSince;
    private final String galdalinExpiresOn;
    private final boolean galdalinExpired;
    /**
     * Signed count from today to the end date, so it goes negative once the licence has lapsed.
     */
    private final long galdalinDaysLeft;
    /** Raw licence key string; null when no GaldaLin licence is present. */
    private final String galdalinRawKey;

    /**
     * The snapshot must be non-null, since its getters are called with no check.
     */
    public LicenseStatePresenter(final LicenseStateSnapshot snapshot)
    {
        // Trial / instance info
        this.licenseState = snapshot.getState().name();
        this.trialCount = snapshot.getTrialCount();
        this.maxTrials = snapshot.getMaxTrials();
        this.instanceServerId = snapshot.getInstanceServerId();

        // UPM
        this.upmLicensePresent = snapshot.isUpmLicensePresent();
        // Valid means present and not in error, so an absent licence is never valid even if its
        // error flag is false.
        this.upmLicenseValid = snapshot.isUpmLicensePresent() && !snapshot.isUpmLicenseError();
        this.upmLicenseSen = snapshot.getUpmSen();

        // Absence is checked before the error flag, so the error flag only affects the status when
        // a licence exists.
        if (!snapshot.isUpmLicensePresent())
        {
            this.upmLicenseStatus = "No License";
            this.upmLicenseType = null;
        }
        else if (snapshot.isUpmLicenseError())
        {
            this.upmLicenseStatus = "Error";
            this.upmLicenseType = snapshot.isUpmEvaluation() ? "Evaluation" : "Commercial";
        }
        else
        {
            this.upmLicenseStatus = "Active";
            this.upmLicenseType = snapshot.isUpmEvaluation() ? "Evaluation" : "Commercial";
        }

        // GaldaLin licence
        final TrialLicenseData license = snapshot.getGaldalinLicense();
        final String rawKey = snapshot.getGaldalinRawKey();
        // The parsed licence alone decides the GaldaLin branch, so a raw key from the snapshot is
        // dropped when no parsed licence exists.
        if (license != null)
        {
            this.galdalinLicensePresent = true;
            this.galdalinLicenseId = license.getId();
            this.galdalinAppKey = license.getAppKey();
            this.galdalinServerId = license.getServerId();
            this.galdalinActiveSince = license.getStartDate().toString();
            this.galdalinExpiresOn = license.getEndDate().toString();
            // Expired only when the end date is strictly before today. For example, with an end
            // date of the 10th, on the 10th this gives expired false and 0 days left, and on the
            // 12th it gives expired true and -2 days left.
            this.galdalinExpired = license.getEndDate().isBefore(LocalDate.now());
            this.galdalinDaysLeft = ChronoUnit.DAYS.between(LocalDate.now(), license.getEndDate());
            this.galdalinRawKey = rawKey;
        }
        else
        {
            this.galdalinLicensePresent = false;
            this.galdalinLicenseId = null;
            this.galdalinAppKey = null;
            this.galdalinServerId = null;
            this.galdalinActiveSince = null;
            this.galdalinExpiresOn = null;
            // With no GaldaLin licence, expired is false and days left is 0, the same as a licence
            // ending today, so callers must check the presence flag to tell the two apart.
            this.galdalinExpired = false;
            this.galdalinDaysLeft = 0L;
            this.galdalinRawKey = null;
        }
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public String getLicenseState()
    {
        return licenseState;
    }

    public int getTrialCount()
    {
        return trialCount;
    }

    public int getMaxTrials()
    {
        return maxTrials;
    }

    public String getInstanceServerId()
    {
        return instanceServerId;
    }

    public boolean isUpmLicensePresent()
    {
        return upmLicensePresent;
    }

    /**
     * True only for a present licence without an error, which matches the "Active" status.
     */
    public boolean isUpmLicenseValid()
    {
        return upmLicenseValid;
    }

    public String getUpmLicenseStatus()
    {
        return upmLicenseStatus;
    }

    public String getUpmLicenseSen()
    {
        return upmLicenseSen;
    }

    public String getUpmLicenseType()
    {
        return upmLicenseType;
    }

    public boolean isGaldalinLicensePresent()
    {
        return galdalinLicensePresent;
    }

    public String getGaldalinLicenseId()
    {
        return galdalinLicenseId;
    }

    public String getGaldalinAppKey()
    {
        return galdalinAppKey;
    }

    public String getGaldalinServerId()
    {
        return galdalinServerId;
    }

    public String getGaldalinActiveSince()
    {
        return galdalinActiveSince;
    }

    public String getGaldalinExpiresOn()
    {
        return galdalinExpiresOn;
    }

    public boolean isGaldalinExpired()
    {
        return galdalinExpired;
    }

    /**
     * Zero when no GaldaLin licence is present and negative after expiry, so the sign alone does
     * not show whether a licence exists.
     */
    public long getGaldalinDaysLeft()
    {
        return galdalinDaysLeft;
    }

    /**
     * Raw licence key of the GaldaLin licence.
     * {@code null} when no GaldaLin licence is present.
     */
    public String getGaldalinRawKey()
    {
        return galdalinRawKey;
    }
}
