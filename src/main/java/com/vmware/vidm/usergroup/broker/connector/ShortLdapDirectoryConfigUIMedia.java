/*
 * Extends the short LDAP directory configuration summary with what a listing screen shows: a
 * single domain and a set of domains, counts of synced users, groups and alerts, the time and
 * status of the last sync, the setup status and a provisioning result. Every added property is a
 * plain nullable field with a getter and setter, and each one marked in the schema is read-only.
 * equals and hashCode pass through to the parent, which in turn uses only AbstractMediaType, so
 * neither the inherited nor the added fields affect equality.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Set;

@Schema(description = "Represents a short LDAP directory configuration media")
public class ShortLdapDirectoryConfigUIMedia extends ShortLdapDirectoryConfigMedia {

    /**
     * A single domain name, held alongside the domains set; nothing here keeps the two in step.
     */
    private String domain;
    /**
     * The setter stores the caller's set reference without copying it.
     */
    private Set<String> domains;
    /**
     * Long wrappers let a missing count serialize as null, which stays distinct from a real count
     * of 0.
     */
    private Long numberOfUsers;
    private Long numberOfGroups;
    private Long numberOfAlerts;
    /**
     * LocalDateTime carries no zone or offset, so the value is written as in the schema example
     * 2017-01-13T17:09:42.411 with no time zone attached.
     */
    private LocalDateTime lastSyncDateTime;
    /**
     * Typed as LdapDirectorySetupStatus, while lastSyncStatus below is a free String, so only this
     * one is limited to that type's values when JSON is read.
     */
    private LdapDirectorySetupStatus setupStatus;
    private String lastSyncStatus;
    private DirectorySwitchProvisioningResult provisioningResult;

    @Schema(description = "Get associated Domains", example = "directory.example", accessMode = Schema.AccessMode.READ_ONLY)
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Pins the JSON name to "domains"; the ArraySchema describes both the set as a whole and each
     * element.
     */
    @JsonProperty("domains")
    @ArraySchema(
            schema = @Schema(description = "Directory domain names"),
            arraySchema = @Schema(description = "List of directory domain names", example = "[\"domain1\", \"domain2\"]"))
    public Set<String> getDomains() {
        return domains;
    }

    public void setDomains(Set<String> domains) {
        this.domains = domains;
    }

    @Schema(description = "Get the number of already synced users in the directory", example = "100", accessMode = Schema.AccessMode.READ_ONLY)
    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    @Schema(description = "Get the number of already synced groups in the directory", example = "100", accessMode = Schema.AccessMode.READ_ONLY)
    public Long getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(Long numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    @Schema(description = "Get the number of alerts during the last sync", example = "100", accessMode = Schema.AccessMode.READ_ONLY)
    public Long getNumberOfAlerts() {
        return numberOfAlerts;
    }

    public void setNumberOfAlerts(Long numberOfAlerts) {
        this.numberOfAlerts = numberOfAlerts;
    }

    @Schema(description = "Get the date/time of last execution", example = "2017-01-13T17:09:42.411", accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDateTime getLastSyncDateTime() {
        return lastSyncDateTime;
    }

    public void setLastSyncDateTime(LocalDateTime lastSyncDateTime) {
        this.lastSyncDateTime = lastSyncDateTime;
    }

    @Schema(description = "Get the setup status of a Ldap Directory config", example = "COMPLETED", accessMode = Schema.AccessMode.READ_ONLY)
    public LdapDirectorySetupStatus getSetupStatus() {
        return setupStatus;
    }

    public void setSetupStatus(LdapDirectorySetupStatus setupStatus) {
        this.setupStatus = setupStatus;
    }

    @Schema(description = "Get the status of the last sync", example = "COMPLETED", accessMode = Schema.AccessMode.READ_ONLY)
    public String getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(String lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public DirectorySwitchProvisioningResult getProvisioningResult() {
        return provisioningResult;
    }

    public void setProvisioningResult(DirectorySwitchProvisioningResult provisioningResult) {
        this.provisioningResult = provisioningResult;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to ShortLdapDirectoryConfigMedia, which delegates to AbstractMediaType, so two
        // instances with different counts or statuses can still be equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
