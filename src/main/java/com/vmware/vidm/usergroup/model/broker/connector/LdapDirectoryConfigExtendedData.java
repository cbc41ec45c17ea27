/*
 * A mutable holder that bundles one LDAP directory config for a tenant with data gathered about
 * it: an optional sync profile, an optional sync execution with counts, the broker directory, user
 * and group counts, and a provisioning result. The seven-argument constructor fills every field
 * but the provisioning result, which only its setter or withDirectorySwitchProvisioningResultTO
 * set. The with methods call the setters and return this for chaining. equals, hashCode and
 * toString cover all eight fields, so any change to a field changes equality and hash.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;

import java.util.Objects;
import java.util.Optional;

public class LdapDirectoryConfigExtendedData {

    private String tenantId;
    private LdapDirectoryConfig ldapDirectoryConfig;
    /**
     * Typed as Optional, yet the field is null after the no-arg constructor until a setter runs,
     * so a reader cannot count on an Optional being present.
     */
    private Optional<LdapDirectorySyncProfile> ldapDirectorySyncProfile;
    private Optional<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts;
    private BrokerDirectory directory;
    private Long numberOfGroups;
    private Long numberOfUsers;
    /**
     * Not taken by either constructor, so it stays null unless set afterwards.
     */
    private DirectorySwitchProvisioningResultTO provisioningResultTO;

    /**
     * Leaves every field null, including the two Optional fields.
     */
    public LdapDirectoryConfigExtendedData() {
    }

    /**
     * Stores each argument as given, null included, with no checks.
     */
    public LdapDirectoryConfigExtendedData(String tenantId, LdapDirectoryConfig ldapDirectoryConfig,
                                           Optional<LdapDirectorySyncProfile> ldapDirectorySyncProfile,
                                           Optional<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts,
                                           BrokerDirectory directory, Long numberOfGroups, Long numberOfUsers) {
        this.tenantId = tenantId;
        this.ldapDirectoryConfig = ldapDirectoryConfig;
        this.ldapDirectorySyncProfile = ldapDirectorySyncProfile;
        this.ldapSyncExecutionWithCounts = ldapSyncExecutionWithCounts;
        this.directory = directory;
        this.numberOfGroups = numberOfGroups;
        this.numberOfUsers = numberOfUsers;
    }

    public LdapDirectoryConfig getLdapDirectoryConfig() {
        return ldapDirectoryConfig;
    }

    public void setLdapDirectoryConfig(LdapDirectoryConfig ldapDirectoryConfig) {
        this.ldapDirectoryConfig = ldapDirectoryConfig;
    }

    public Optional<LdapDirectorySyncProfile> getLdapDirectorySyncProfile() {
        return ldapDirectorySyncProfile;
    }

    public void setLdapDirectorySyncProfile(Optional<LdapDirectorySyncProfile> ldapDirectorySyncProfile) {
        this.ldapDirectorySyncProfile = ldapDirectorySyncProfile;
    }

    public Optional<LdapSyncExecutionWithCounts> getLdapSyncExecutionWithCounts() {
        return ldapSyncExecutionWithCounts;
    }

    public void setLdapSyncExecutionWithCounts(Optional<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts) {
        this.ldapSyncExecutionWithCounts = ldapSyncExecutionWithCounts;
    }

    public Long getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(Long numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public BrokerDirectory getDirectory() {
        return directory;
    }

    public void setDirectory(BrokerDirectory directory) {
        this.directory = directory;
    }

    public DirectorySwitchProvisioningResultTO getProvisioningResultTO() {
        return provisioningResultTO;
    }

    public void setProvisioningResultTO(DirectorySwitchProvisioningResultTO provisioningResultTO) {
        this.provisioningResultTO = provisioningResultTO;
    }

    /**
     * Chaining form of setLdapDirectoryConfig; it changes and returns this same object.
     */
    public LdapDirectoryConfigExtendedData withLdapDirectoryConfig(LdapDirectoryConfig ldapDirectoryConfig) {
        setLdapDirectoryConfig(ldapDirectoryConfig);
        return this;
    }

    public LdapDirectoryConfigExtendedData withLdapDirectorySyncProfile(Optional<LdapDirectorySyncProfile> ldapDirectorySyncProfile) {
        setLdapDirectorySyncProfile(ldapDirectorySyncProfile);
        return this;
    }

    public LdapDirectoryConfigExtendedData withLdapSyncExecutionWithCounts(Optional<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts) {
        setLdapSyncExecutionWithCounts(ldapSyncExecutionWithCounts);
        return this;
    }

    public LdapDirectoryConfigExtendedData withNumberOfGroups(Long numberOfGroups){
        setNumberOfGroups(numberOfGroups);
        return this;
    }

    public LdapDirectoryConfigExtendedData withNumberOfUsers(Long numberOfUsers){
        setNumberOfUsers(numberOfUsers);
        return this;
    }

    public LdapDirectoryConfigExtendedData withTenantId(String tenantId){
        setTenantId(tenantId);
        return this;
    }

    public LdapDirectoryConfigExtendedData withDirectory(BrokerDirectory directory){
        setDirectory(directory);
        return this;
    }

    /**
     * Named after the result type rather than the field, but it only calls
     * setProvisioningResultTO.
     */
    public LdapDirectoryConfigExtendedData withDirectorySwitchProvisioningResultTO(DirectorySwitchProvisioningResultTO provisioningResultTO){
        setProvisioningResultTO(provisioningResultTO);
        return this;
    }

    /**
     * Uses getClass, so an instance of a subclass never equals an instance of this class even with
     * equal fields; Optional fields compare by content, and two null fields count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LdapDirectoryConfigExtendedData that = (LdapDirectoryConfigExtendedData) o;
        return Objects.equals(tenantId, that.tenantId) &&
                Objects.equals(ldapDirectoryConfig, that.ldapDirectoryConfig) &&
                Objects.equals(ldapDirectorySyncProfile, that.ldapDirectorySyncProfile) &&
                Objects.equals(ldapSyncExecutionWithCounts, that.ldapSyncExecutionWithCounts) &&
                Objects.equals(directory, that.directory) &&
                Objects.equals(numberOfGroups, that.numberOfGroups) &&
                Objects.equals(numberOfUsers, that.numberOfUsers) &&
                Objects.equals(provisioningResultTO, that.provisioningResultTO);
    }

    /**
     * Combines the same eight fields as equals with the usual multiplier 31, so equal objects get
     * equal hashes; with every field null each step adds 0 and the result is 0. The value changes
     * whenever a field does, so an instance held in a hash-based collection must not be modified.
     */
    @Override
    public int hashCode() {
        int result = Objects.hashCode(tenantId);
        result = 31 * result + Objects.hashCode(ldapDirectoryConfig);
        result = 31 * result + Objects.hashCode(ldapDirectorySyncProfile);
        result = 31 * result + Objects.hashCode(ldapSyncExecutionWithCounts);
        result = 31 * result + Objects.hashCode(directory);
        result = 31 * result + Objects.hashCode(numberOfGroups);
        result = 31 * result + Objects.hashCode(numberOfUsers);
        result = 31 * result + Objects.hashCode(provisioningResultTO);
        return result;
    }

    /**
     * Only tenantId is wrapped in quotes; the other fields go through StringBuilder.append, so a
     * null prints as "null" and an Optional prints as Optional.empty or Optional[...].
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LdapDirectoryConfigExtendedData{");
        sb.append("tenantId='").append(tenantId).append('\'');
        sb.append(", ldapDirectoryConfig=").append(ldapDirectoryConfig);
        sb.append(", ldapDirectorySyncProfile=").append(ldapDirectorySyncProfile);
        sb.append(", ldapSyncExecutionWithCounts=").append(ldapSyncExecutionWithCounts);
        sb.append(", directory=").append(directory);
        sb.append(", numberOfGroups=").append(numberOfGroups);
        sb.append(", numberOfUsers=").append(numberOfUsers);
        sb.append(", provisioningResultTO=").append(provisioningResultTO);
        sb.append('}');
        return sb.toString();
    }
}
