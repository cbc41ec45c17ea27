/*
 * Holds one directory entry for a provisioning switch: an LDAP directory configuration plus a
 * reference to an existing directory by identifier and target domain. Both nested objects carry
 * @Valid, so validating this object also runs the constraints declared inside them, including the
 * domain check on the target domain. Each with* method calls the matching setter and returns the
 * same instance, so an entry can be built in one chained expression, and the nested
 * BrokerDirectory follows the same pattern.
 */
package com.vmware.vidm.usergroup.broker;

import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.UUID;

@Schema(name = "BrokerDirectoriesConfiguration", description = "Represents directory details and ldap directory configuration")
public class BrokerDirectoriesConfiguration {

    @Valid
    private LdapDirectoryConfigMedia ldapDirectoryConfig;

    @Valid
    private BrokerDirectory directory;

    public LdapDirectoryConfigMedia getLdapDirectoryConfig() {
        return ldapDirectoryConfig;
    }

    public void setLdapDirectoryConfig(LdapDirectoryConfigMedia ldapDirectoryConfig) {
        this.ldapDirectoryConfig = ldapDirectoryConfig;
    }

    @Schema(name = "directory", description = "Represents the directory properties")
    public BrokerDirectory getDirectory() {
        return directory;
    }

    public void setDirectory(BrokerDirectory directory) {
        this.directory = directory;
    }

    public BrokerDirectoriesConfiguration withDirectory(BrokerDirectory directory) {
        setDirectory(directory);
        return this;
    }

    public BrokerDirectoriesConfiguration withLdapDirectoryConfig(LdapDirectoryConfigMedia ldapDirectoryConfig) {
        setLdapDirectoryConfig(ldapDirectoryConfig);
        return this;
    }

    public static class BrokerDirectory {

        private UUID brokerDirectoryId;
        private String targetDomain;

        @Schema(description = "The unique identifier of the associated directory", example = "cb7acbfb-8202-4621-ad51-ade0ad49e2d1")
        public UUID getBrokerDirectoryId() {
            return brokerDirectoryId;
        }

        public void setBrokerDirectoryId(UUID brokerDirectoryId) {
            this.brokerDirectoryId = brokerDirectoryId;
        }

        /**
         * The constraint sits on the getter, so validators read the property through it; its max
         * of 100 mirrors the schema maxLength, and a failure reports the key
         * broker.directory.invalid.domain.
         */
        @Schema(description = "Target domain of existing directory.", maxLength = 100, example = "myDomain.com")
        @DomainConstraint(max = 100, message = "broker.directory.invalid.domain")
        public String getTargetDomain() {
            return targetDomain;
        }

        public void setTargetDomain(String targetDomain) {
            this.targetDomain = targetDomain;
        }

        public BrokerDirectory withBrokerDirectoryId(UUID brokerDirectoryId) {
            setBrokerDirectoryId(brokerDirectoryId);
            return this;
        }

        public BrokerDirectory withTargetDomain(String targetDomain) {
            setTargetDomain(targetDomain);
            return this;
        }
    }
}
