/*
 * Per-domain telemetry record adding a domain name and user and group counts to the base ids;
 * TelemetryData carries a list of these.
 */
package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class DomainTelemetryData extends BaseTelemetryData {
    private String domain;
    /**
     * Counts are int, so an unset count is sent as 0 and cannot be told apart from a real zero.
     */
    private int totalCountOfUsers;
    private int totalCountOfGroups;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getTotalCountOfUsers() {
        return totalCountOfUsers;
    }

    @JsonProperty("total_count_of_users")
    public void setTotalCountOfUsers(int totalCountOfUsers) {
        this.totalCountOfUsers = totalCountOfUsers;
    }

    public int getTotalCountOfGroups() {
        return totalCountOfGroups;
    }

    @JsonProperty("total_count_of_groups")
    public void setTotalCountOfGroups(int totalCountOfGroups) {
        this.totalCountOfGroups = totalCountOfGroups;
    }
}
