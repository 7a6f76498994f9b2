/*
 * Runs TrialLimitChecker over an in-memory storage in which a null list means nothing is recorded
 * yet. Evaluation SENs are recorded once each and block past the limit. A new checker on the same
 * storage sees the earlier records. Commercial or SEN-less licenses are neither counted nor
 * blocked.
 */
package com.galdalin.licensing.triallimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class TrialLimitCheckerTest {

    /**
     * Backs the storage and stays null until a SEN is written.
     */
    private List<String> stored;

    private final TrialTrackingStorage storage = new TrialTrackingStorage() {
        public List<String> getRecordedSens() {
            return stored;
        }

        public void setRecordedSens(List<String> sens) {
            stored = sens;
        }
    };

    private static TrialLicenseInfo license(boolean evaluation, String sen) {
        return new TrialLicenseInfo() {
            public boolean isEvaluation() {
                return evaluation;
            }

            public Optional<String> getSupportEntitlementNumber() {
                return Optional.ofNullable(sen);
            }
        };
    }

    @Test
    void recordsEvaluationsAndBlocksPastTheLimit() {
        TrialLimitChecker checker = new TrialLimitChecker(storage, 1);

        // The same SEN seen twice is recorded once and stays under the limit of 1.
        assertFalse(checker.shouldBlockEvaluation(license(true, "SEN-1")));
        assertFalse(checker.shouldBlockEvaluation(license(true, "SEN-1")));
        assertEquals(List.of("SEN-1"), stored);
        assertTrue(checker.shouldBlockEvaluation(license(true, "SEN-2")));
        assertEquals(List.of("SEN-1", "SEN-2"), checker.getRecordedSens());

        // A fresh checker reads the two stored SENs, so even the known SEN-1 is now blocked.
        TrialLimitChecker reloaded = new TrialLimitChecker(storage, 1);
        assertTrue(reloaded.shouldBlockEvaluation(license(true, "SEN-1")));
        assertEquals(2, reloaded.getRecordedSens().size());
    }

    @Test
    void ignoresCommercialLicensesAndEvaluationsWithoutSen() {
        TrialLimitChecker checker = new TrialLimitChecker(storage, 0);

        assertFalse(checker.shouldBlockEvaluation(license(false, "SEN-1")));
        assertFalse(checker.shouldBlockEvaluation(license(true, null)));
        // The checker reports an empty list, while the storage itself was never written and stays
        // null.
        assertTrue(checker.getRecordedSens().isEmpty());
        assertEquals(null, stored);
    }
}
