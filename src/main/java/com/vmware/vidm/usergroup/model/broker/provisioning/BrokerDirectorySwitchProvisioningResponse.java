/*
 * Reports the result of a broker directory switch: the directory and identity provider ids, the
 * provisioning type and JIT group settings that apply, an overall status, the preview flag, an
 * error message and a status for each directory configuration. Each field has a getter, a setter
 * and a with method that sets it and returns this object for chaining.
 * BrokerDirectoryConfiguration gives the result for each LDAP configuration, each with its own
 * migration status and warning. The overall status and the per-configuration statuses are separate
 * fields, and nothing here keeps them consistent.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.util.List;
import java.util.UUID;

public class BrokerDirectorySwitchProvisioningResponse {
    private UUID brokerDirectoryId;
    /**
     * Id of the identity provider tied to the switch; set independently of brokerDirectoryId.
     */
    private UUID idpId;
    private ProvisioningType provisioningType;
    private JitPreProvisioningGroupsTO jitPreProvisioningGroups;
    /**
     * Overall outcome, only COMPLETED or ERROR. The finer IN_PROGRESS state exists only per
     * configuration in migrationStatus.
     */
    private DirectorySwitchProvisioningStatus status;
    /**
     * Boxed Boolean, so null is possible; callers unboxing it must handle that case.
     */
    private Boolean preview;
    /**
     * Free text with no link enforced to status; it may be set or null whatever the status value
     * is.
     */
    private String errorMessage;
    /**
     * One entry per directory configuration; null until set, and stored by reference.
     */
    private List<BrokerDirectoryConfiguration> directoriesConfiguration;

    public UUID getBrokerDirectoryId() {
        return brokerDirectoryId;
    }

    public void setBrokerDirectoryId(UUID brokerDirectoryId) {
        this.brokerDirectoryId = brokerDirectoryId;
    }

    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    public ProvisioningType getProvisioningType() {
        return provisioningType;
    }

    public void setProvisioningType(ProvisioningType provisioningType) {
        this.provisioningType = provisioningType;
    }

    public JitPreProvisioningGroupsTO getJitPreProvisioningGroups() {
        return jitPreProvisioningGroups;
    }

    public void setJitPreProvisioningGroups(JitPreProvisioningGroupsTO jitPreProvisioningGroups) {
        this.jitPreProvisioningGroups = jitPreProvisioningGroups;
    }

    public DirectorySwitchProvisioningStatus getStatus() {
        return status;
    }

    public void setStatus(DirectorySwitchProvisioningStatus status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getPreview() {
        return preview;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    public List<BrokerDirectoryConfiguration> getDirectoriesConfiguration() {
        return directoriesConfiguration;
    }

    public void setDirectoriesConfiguration(List<BrokerDirectoryConfiguration> directoriesConfiguration) {
        this.directoriesConfiguration = directoriesConfiguration;
    }

    public BrokerDirectorySwitchProvisioningResponse withBrokerDirectoryId(UUID brokerDirectoryId) {
        this.setBrokerDirectoryId(brokerDirectoryId);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withProvisioningType(ProvisioningType provisioningType){
        this.setProvisioningType(provisioningType);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withJitPreProvisioningGroups(
            JitPreProvisioningGroupsTO jitPreProvisioningGroupsTO
    ){
        this.setJitPreProvisioningGroups(jitPreProvisioningGroupsTO);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withStatus(DirectorySwitchProvisioningStatus status) {
        this.setStatus(status);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withErrorMessage(String errorMessage) {
        this.setErrorMessage(errorMessage);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withDirectoriesConfiguration(List<BrokerDirectoryConfiguration> directoriesConfiguration) {
        this.setDirectoriesConfiguration(directoriesConfiguration);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withPreview(Boolean preview) {
        this.setPreview(preview);
        return this;
    }

    public BrokerDirectorySwitchProvisioningResponse withIdpId(UUID idpId) {
        this.setIdpId(idpId);
        return this;
    }

    /**
     * Result for one LDAP configuration in the switch: its config UUID, the owning broker
     * directory, the domain, a migration status and an optional warning.
     */
    public static class BrokerDirectoryConfiguration {
        /**
         * The field keeps the spelling ldapConfigUUid, and its getter, setter and with method
         * match it, so a serializer that maps by property name sees that name.
         */
        private UUID ldapConfigUUid;
        private UUID brokerDirectoryId;
        /**
         * A warning that sits alongside migrationStatus; it can be present whatever the status is.
         */
        private String directoryConfigWarningMessage;
        private String domain;
        /**
         * One of COMPLETED, IN_PROGRESS or ERROR; null until set.
         */
        private DirectoryConfigMigrationStatus migrationStatus;

        public UUID getLdapConfigUUid() {
            return ldapConfigUUid;
        }

        public void setLdapConfigUUid(UUID ldapConfigUUid) {
            this.ldapConfigUUid = ldapConfigUUid;
        }

        public UUID getBrokerDirectoryId() {
            return brokerDirectoryId;
        }

        public void setBrokerDirectoryId(UUID brokerDirectoryId) {
            this.brokerDirectoryId = brokerDirectoryId;
        }

        public String getDirectoryConfigWarningMessage() {
            return directoryConfigWarningMessage;
        }

        public void setDirectoryConfigWarningMessage(String directoryConfigWarningMessage) {
            this.directoryConfigWarningMessage = directoryConfigWarningMessage;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public DirectoryConfigMigrationStatus getMigrationStatus() {
            return migrationStatus;
        }

        public void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
            this.migrationStatus = migrationStatus;
        }

        public BrokerDirectoryConfiguration withLdapConfigUUid(UUID ldapConfigUUid) {
            this.setLdapConfigUUid(ldapConfigUUid);
            return this;
        }

        public BrokerDirectoryConfiguration withBrokerDirectoryId(UUID brokerDirectoryId) {
            this.setBrokerDirectoryId(brokerDirectoryId);
            return this;
        }

        public BrokerDirectoryConfiguration withDirectoryConfigWarningMessage(String directoryConfigWarningMessage) {
            this.setDirectoryConfigWarningMessage(directoryConfigWarningMessage);
            return this;
        }

        public BrokerDirectoryConfiguration withDomain(String domain) {
            this.setDomain(domain);
            return this;
        }

        public BrokerDirectoryConfiguration withMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
            this.setMigrationStatus(migrationStatus);
            return this;
        }

    }
}
