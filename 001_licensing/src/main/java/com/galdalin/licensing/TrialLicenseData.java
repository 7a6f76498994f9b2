/*
 * Immutable holder for the fields of a verified trial license, filled once through the constructor
 * and read back through getters.
 */
package com.galdalin.licensing;

import java.time.LocalDate;

public final class TrialLicenseData
{

    private final String id;
    private final int version;
    private final String serverId;
    private final String appKey;
    private final LocalDate startDate;
    private final LocalDate endDate;

    /**
     * Stores each argument as given without checks, so null strings or dates and an end date
     * before the start date pass through unchanged to callers of the getters.
     */
    public TrialLicenseData(
            final String id,
            final int version,
            final String serverId,
            final String appKey,
            final LocalDate startDate,
            final LocalDate endDate)
    {
        this.id = id;
        this.version = version;
        this.serverId = serverId;
        this.appKey = appKey;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId()
    {
        return id;
    }

    public int getVersion()
    {
        return version;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public LocalDate getStartDate()
    {
        return startDate;
    }

    public LocalDate getEndDate()
    {
        return endDate;
    }
}
