package com.galdalin.licensing.triallimit;

import java.util.List;

/**
 * Keeps the support entitlement numbers of the evaluations seen so far.
 */
public interface TrialTrackingStorage {

    /** Returns the recorded SENs, or null when none were recorded yet. */
    List<String> getRecordedSens();

    void setRecordedSens(List<String> sens);
}
