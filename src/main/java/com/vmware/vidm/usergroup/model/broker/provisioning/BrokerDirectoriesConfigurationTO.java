/*
 * Pairs an LDAP directory configuration with a broker directory reference, made of an id and a
 * target domain string, in one mutable holder. Fields are set either by plain setters or by the
 * fluent with methods, which call those setters and return the same instance so calls can be
 * chained. No field is checked or defaulted, so any of them may be null.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;

import java.util.UUID;

public class BrokerDirectoriesConfigurationTO {
    private LdapDirectoryConfig ldapDirectoryConfig;
    private BrokerDirectory directory;

    public LdapDirectoryConfig getLdapDirectoryConfig() {
        return ldapDirectoryConfig;
    }

    public void setLdapDirectoryConfig(LdapDirectoryConfig ldapDirectoryConfig) {
        this.ldapDirectoryConfig = ldapDirectoryConfig;
    }

    public BrokerDirectory getDirectory() {
        return directory;
    }

    public void setDirectory(BrokerDirectory directory) {
        this.directory = directory;
    }

    /**
     * Goes through the setter so the fluent path and the setter path assign the field the same
     * way; it mutates and returns this object rather than building a new one.
     */
    public BrokerDirectoriesConfigurationTO withLdapDirectoryConfig(LdapDirectoryConfig ldapDirectoryConfig) {
        this.setLdapDirectoryConfig(ldapDirectoryConfig);
        return this;
    }

    public BrokerDirectoriesConfigurationTO withDirectory(BrokerDirectory directory){
        this.setDirectory(directory);
        return this;
    }


    /**
     * Names the broker directory by UUID and carries its target domain as a raw string. Like the
     * outer class, it applies no validation and its with methods mutate this instance.
     */
    public static class BrokerDirectory {
        private UUID brokerDirectoryId;
        private String targetDomain;

        public UUID getBrokerDirectoryId() {
            return brokerDirectoryId;
        }

        public void setBrokerDirectoryId(UUID brokerDirectoryId) {
            this.brokerDirectoryId = brokerDirectoryId;
        }

        public String getTargetDomain() {
            return targetDomain;
        }

        public void setTargetDomain(String targetDomain) {
            this.targetDomain = targetDomain;
        }

        public BrokerDirectory withBrokerDirectoryId(UUID brokerDirectoryId) {
            this.setBrokerDirectoryId(brokerDirectoryId);
            return this;
        }

        public BrokerDirectory withTargetDomain(String targetDomain) {
            this.setTargetDomain(targetDomain);
            return this;
        }
    }
}
