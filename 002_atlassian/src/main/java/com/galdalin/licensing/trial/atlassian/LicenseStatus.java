package com.galdalin.licensing.trial.atlassian;

/**
 * Resolved license status for an Atlassian app.
 *
 * <p>Top-level states:</p>
 * <ul>
 * <li>{@link #COMMERCIAL}: Atlassian has issued a paid license.</li>
 * <li>{@link #ATLASSIAN_TRIAL_ACTIVE}: Atlassian's evaluation is in progress and within its window.</li>
 * <li>{@link #ATLASSIAN_TRIAL_BLOCKED}: Atlassian's evaluation has expired,
 *     and the app has no Galdalin license to fall back to.</li>
 * <li>{@link #GALDALIN_TRIAL_ACTIVE}: An Galdalin custom trial license is in play. Either upgraded
 *     from an Atlassian eval or granted directly.</li>
 * <li>{@link #UNLICENSED}: No active license of any kind.</li>
 * </ul>
 */
public enum LicenseStatus {
    COMMERCIAL,
    ATLASSIAN_TRIAL_ACTIVE,
    ATLASSIAN_TRIAL_BLOCKED,
    GALDALIN_TRIAL_ACTIVE,
    UNLICENSED
}
