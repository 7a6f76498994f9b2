/*
 * Builds a PluginLicense whose evaluation flag, SEN and error come from the arguments, so tests
 * can swap the host license state without a running UPM.
 */
package com.galdalin.licensing.trial.atlassian;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Test helper: a UPM license as the host would report it, which only tests play. */
public final class TestUpmLicenses {

    private TestUpmLicenses() {}

    /**
     * A null error means a valid license with no error, and a null SEN gives Option.none(); the
     * type is EVALUATION or COMMERCIAL by the evaluation flag alone.
     */
    public static PluginLicense license(boolean evaluation, String sen, LicenseError error) {
        return new PluginLicense() {
            public boolean isEvaluation() {
                return evaluation;
            }

            public boolean isValid() {
                return error == null;
            }

            public Option<LicenseError> getError() {
                return error == null ? Option.none() : Option.some(error);
            }

            public Option<String> getSupportEntitlementNumber() {
                return sen == null ? Option.none() : Option.some(sen);
            }

            public LicenseType getLicenseType() {
                return evaluation ? LicenseType.EVALUATION : LicenseType.COMMERCIAL;
            }
        };
    }
}
