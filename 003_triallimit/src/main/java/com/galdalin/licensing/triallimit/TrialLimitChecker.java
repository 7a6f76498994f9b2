/*
 * Decides whether an evaluation license is blocked by counting distinct support entitlement
 * numbers against a fixed maximum. The list is loaded from storage once, cached, grown in memory,
 * and written back as a copy whenever a new number is added.
 */
package com.galdalin.licensing.triallimit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrialLimitChecker {

    private final TrialTrackingStorage storage;
    private final int maxAllowedEvaluations;

    private volatile List<String> cachedSens;

    public TrialLimitChecker(final TrialTrackingStorage storage, final int maxAllowedEvaluations) {
        this.storage = storage;
        this.maxAllowedEvaluations = maxAllowedEvaluations;
    }

    public int getMaxAllowedEvaluations() {
        return maxAllowedEvaluations;
    }

    /**
     * Non-evaluation licenses and those without a number are never blocked. With a maximum of 2
     * and [a, b] recorded, number c is added, the size becomes 3, and it is blocked.
     */
    public synchronized boolean shouldBlockEvaluation(final TrialLicenseInfo license) {
        if (!license.isEvaluation() || !license.getSupportEntitlementNumber().isPresent()) {
            return false;
        }

        final List<String> sens = getOrLoadSens();

        // Once over the limit, no further numbers are recorded.
        if (sens.size() > maxAllowedEvaluations) {
            return true;
        }

        final String sen = license.getSupportEntitlementNumber().get();
        if (!sens.contains(sen)) {
            sens.add(sen);
            storage.setRecordedSens(new ArrayList<>(sens));
        }

        return sens.size() > maxAllowedEvaluations;
    }

    /**
     * Returns an unmodifiable view of the recorded SENs.
     */
    public List<String> getRecordedSens() {
        return Collections.unmodifiableList(getOrLoadSens());
    }

    /**
     * A null from storage becomes an empty list; later calls return the same mutable cached list.
     */
    private List<String> getOrLoadSens() {
        if (cachedSens == null) {
            final List<String> loaded = storage.getRecordedSens();
            cachedSens = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
        }
        return cachedSens;
    }
}
