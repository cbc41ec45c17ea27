/*
 * Carries the result of switching a broker directory's provisioning type. It holds the directory
 * and identity provider ids, the requested type, the optional JIT group settings, the preview
 * flag, an overall status with an optional error message, and one nested entry per LDAP directory
 * configuration. The outer type is compared by value over all of its fields. The nested entries
 * are filled through chainable with-methods, and they do not override equals. Both status strings
 * are checked against enums declared in the same package.
 */
package com.vmware.vidm.usergroup.broker;

import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Schema(name = "BrokerDirectorySwitchProvisioningResponseMedia",
        description = "Represents response details for switching provisioning type")
public class BrokerDirectorySwitchProvisioningResponseMedia extends AbstractMediaType {
    /**
     * Media type string that identifies this response body.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.response+json";

    private UUID brokerDirectoryId;
    private UUID idpId;
    private String provisioningType;
    private JitPreProvisioningGroups jitPreProvisioningGroups;
    private String status;
    private Boolean preview;
    private String errorMessage;
    private List<BrokerDirectoryConfiguration> directoriesConfiguration;

    @Schema( description = "The unique identifier of the directory", example = "3fa85f64-5717-4562-b3fc-2c963f66afa6",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getBrokerDirectoryId() {
        return brokerDirectoryId;
    }

    public void setBrokerDirectoryId(UUID brokerDirectoryId) {
        this.brokerDirectoryId = brokerDirectoryId;
    }

    /**
     * The string is validated against TargetProvisioningType through EnumConstraint, and a failure
     * reports the message key shown. The Swagger annotation only documents LDAP and JIT as the
     * allowed values.
     */
    @Schema( description = "The provisioning type of the directory", allowableValues = { "LDAP", "JIT" },
            example = "LDAP" )
    @EnumConstraint(
            enumClass = TargetProvisioningType.class,
            message = "target.provisioning.type.invalid"
    )
    public String getProvisioningType() {
        return provisioningType;
    }

    public void setProvisioningType(String provisioningType) {
        this.provisioningType = provisioningType;
    }

    /**
     * Groups to create ahead of first login. This value is only meaningful for the JIT type and
     * has no validation annotation here.
     */
    public JitPreProvisioningGroups getJitPreProvisioningGroups() {
        return jitPreProvisioningGroups;
    }

    public void setJitPreProvisioningGroups(JitPreProvisioningGroups jitPreProvisioningGroups) {
        this.jitPreProvisioningGroups = jitPreProvisioningGroups;
    }

    /**
     * The allowed values, COMPLETED and ERROR, match the constants of
     * DirectorySwitchProvisioningStatus. That enum is the one EnumConstraint checks against.
     */
    @Schema( description = "The status of switching provisioning type", allowableValues = { "COMPLETED", "ERROR" },
            example = "COMPLETED" )
    @EnumConstraint(
            enumClass = DirectorySwitchProvisioningStatus.class,
            message = "switch.provisioning.status.invalid"
    )
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Schema(description = "Error message return when switching provisioning fails")
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The type is a Boolean wrapper, so null stands for "not given" and is kept apart from false.
     * Callers must handle null before unboxing.
     */
    @Schema( description = "If preview is true the switch provisioning process will not be started," +
            " only validation of ldap directory configuration will be performed." +
            " If there is an error, for example domain mismatch return warning message in the response." +
            " If preview is false then start switch provisioning process." +
            " Applicable for LDAP provisioning type",
            example = "false" )
    public Boolean getPreview() {
        return preview;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    @Schema( description = "Directory configuration details" )
    public List<BrokerDirectoryConfiguration> getDirectoriesConfiguration() {
        return directoriesConfiguration;
    }

    public void setDirectoriesConfiguration(List<BrokerDirectoryConfiguration> directoriesConfiguration) {
        this.directoriesConfiguration = directoriesConfiguration;
    }

    @Schema( description = "The id of Identity Provider", example = "f4d49163-1cb3-4a8b-b966-3528c747097" )
    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    /**
     * The getClass comparison means a subclass instance never equals this class. The call to
     * super.equals also brings in the state held by AbstractMediaType. JitPreProvisioningGroups
     * and the nested configuration class do not override equals, so those fields only match when
     * both sides hold the same instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BrokerDirectorySwitchProvisioningResponseMedia that = (BrokerDirectorySwitchProvisioningResponseMedia) o;
        return Objects.equals(brokerDirectoryId, that.brokerDirectoryId) &&
                Objects.equals(idpId, that.idpId) &&
                Objects.equals(provisioningType, that.provisioningType) &&
                Objects.equals(jitPreProvisioningGroups, that.jitPreProvisioningGroups) &&
                Objects.equals(status, that.status) &&
                Objects.equals(preview, that.preview) &&
                Objects.equals(errorMessage, that.errorMessage) &&
                Objects.equals(directoriesConfiguration, that.directoriesConfiguration);
    }

    /**
     * Hashes exactly the fields that equals compares, plus the super hash, so equal objects get
     * equal hash codes. A field added to equals must be added here too.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), brokerDirectoryId, idpId, provisioningType, jitPreProvisioningGroups,
                status, preview, errorMessage, directoriesConfiguration);
    }

    /**
     * One LDAP directory configuration inside the response. A preview can attach a warning to it,
     * and a switch reports its migration state through it.
     */
    public static class BrokerDirectoryConfiguration {
        private UUID ldapConfigUUid;
        private UUID brokerDirectoryId;
        private String directoryConfigWarningMessage;
        private String domain;
        private String migrationStatus;

        @Schema( description = "Ldap Directory Configuration ID",
                accessMode = Schema.AccessMode.READ_ONLY)
        public UUID getLdapConfigUUid() {
            return ldapConfigUUid;
        }

        public void setLdapConfigUUid(UUID ldapConfigUUid) {
            this.ldapConfigUUid = ldapConfigUUid;
        }

        @Schema( description = "The unique identifier of the directory", example = "3fa85f64-5717-4562-b3fc-2c963f66afa6",
                accessMode = Schema.AccessMode.READ_ONLY)
        public UUID getBrokerDirectoryId() {
            return brokerDirectoryId;
        }

        public void setBrokerDirectoryId(UUID brokerDirectoryId) {
            this.brokerDirectoryId = brokerDirectoryId;
        }

        /**
         * The schema says this value appears when preview is true. The code itself never clears or
         * checks it.
         */
        @Schema( description = "Ldap Directory Configuration warning message. The value can be return when the preview is true",
                example = "Target domain does not match the domain from the LDAP configuration")
        public String getDirectoryConfigWarningMessage() {
            return directoryConfigWarningMessage;
        }

        public void setDirectoryConfigWarningMessage(String directoryConfigWarningMessage) {
            this.directoryConfigWarningMessage = directoryConfigWarningMessage;
        }

        @Schema( description = "The domain of existing directory.",
                maxLength = 100,
                example = "myDomain.com" )
        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        /**
         * The value is checked against DirectoryConfigMigrationStatus, whose constants are
         * COMPLETED, IN_PROGRESS and ERROR.
         */
        @Schema( description = "The status of directory config migration", allowableValues = { "COMPLETED", "IN_PROGRESS", "ERROR" },
                example = "COMPLETED" )
        @EnumConstraint(
                enumClass = DirectoryConfigMigrationStatus.class,
                message = "migration.status.invalid"
        )
        public String getMigrationStatus() {
            return migrationStatus;
        }

        public void setMigrationStatus(String migrationStatus) {
            this.migrationStatus = migrationStatus;
        }

        /**
         * Each with-method calls its setter and then returns this. This lets one expression build
         * an entry, for example new
         * BrokerDirectoryConfiguration().withDomain(d).withMigrationStatus("COMPLETED").
         */
        public BrokerDirectoryConfiguration withLdapConfigUUid(UUID ldapConfigUUid) {
            setLdapConfigUUid(ldapConfigUUid);
            return this;
        }

        public BrokerDirectoryConfiguration withBrokerDirectoryId(UUID brokerDirectoryId) {
            setBrokerDirectoryId(brokerDirectoryId);
            return this;
        }

        public BrokerDirectoryConfiguration withDirectoryConfigWarningMessage(String directoryConfigWarningMessage) {
            setDirectoryConfigWarningMessage(directoryConfigWarningMessage);
            return this;
        }

        public BrokerDirectoryConfiguration withDomain(String domain) {
            setDomain(domain);
            return this;
        }

        public BrokerDirectoryConfiguration withMigrationStatus(String migrationStatus) {
            setMigrationStatus(migrationStatus);
            return this;
        }
    }
}
