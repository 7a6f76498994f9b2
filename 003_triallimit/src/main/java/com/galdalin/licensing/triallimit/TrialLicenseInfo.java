package com.galdalin.licensing.triallimit;

import java.util.Optional;

/**
 * The parts of a license that the evaluation limit looks at.
 */
public interface TrialLicenseInfo {

    boolean isEvaluation();

    Optional<String> getSupportEntitlementNumber();
}
