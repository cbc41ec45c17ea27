/*
 * Carries the input for switching a broker directory's provisioning for a tenant. It holds the
 * broker directory id, the target provisioning type, the JIT pre-provisioned group settings, a
 * preview flag, a retention period, per-directory LDAP configurations and the identity provider
 * details. Every field is plain mutable state with a getter, a setter and a chaining with method
 * that returns this instance. Nothing is validated or defaulted here.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.time.Period;
import java.util.List;
import java.util.UUID;

public class BrokerDirectorySwitchProvisioningRequest {
    private UUID brokerDirectoryId;
    private String tenantId;
    private ProvisioningType targetProvisioningType;
    private JitPreProvisioningGroupsTO jitPreProvisioningGroups;
    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing a null value throws
     * NullPointerException.
     */
    private Boolean preview;
    /**
     * A java.time.Period, meaning a date-based amount in years, months and days, not a time-of-day
     * duration.
     */
    private Period retentionPeriod;
    /**
     * Each entry pairs an LDAP directory configuration with a broker directory id and target
     * domain; null until set.
     */
    private List<BrokerDirectoriesConfigurationTO> directoriesConfiguration;
    private BrokerIdentityProviderTO identityProvider;

    public UUID getBrokerDirectoryId() {
        return brokerDirectoryId;
    }

    public void setBrokerDirectoryId(UUID brokerDirectoryId) {
        this.brokerDirectoryId = brokerDirectoryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public ProvisioningType getTargetProvisioningType() {
        return targetProvisioningType;
    }

    public void setTargetProvisioningType(ProvisioningType targetProvisioningType) {
        this.targetProvisioningType = targetProvisioningType;
    }

    public JitPreProvisioningGroupsTO getJitPreProvisioningGroups() {
        return jitPreProvisioningGroups;
    }

    public void setJitPreProvisioningGroups(JitPreProvisioningGroupsTO jitPreProvisioningGroups) {
        this.jitPreProvisioningGroups = jitPreProvisioningGroups;
    }

    public Boolean getPreview() {
        return preview;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    public Period getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public List<BrokerDirectoriesConfigurationTO> getDirectoriesConfiguration() {
        return this.directoriesConfiguration;
    }

    public BrokerIdentityProviderTO getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(BrokerIdentityProviderTO identityProvider) {
        this.identityProvider = identityProvider;
    }

    public void setDirectoriesConfiguration(List<BrokerDirectoriesConfigurationTO> directoriesConfiguration) {
        this.directoriesConfiguration = directoriesConfiguration;
    }

    public BrokerDirectorySwitchProvisioningRequest withBrokerDirectoryId(UUID brokerDirectoryId){
        this.setBrokerDirectoryId(brokerDirectoryId);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequest withTenantId(String tenantId) {
        this.setTenantId(tenantId);
        return this;
    }

    /**
     * The method name drops the word target but it sets targetProvisioningType.
     */
    public BrokerDirectorySwitchProvisioningRequest withProvisioningType(ProvisioningType targetProvisioningType){
        this.setTargetProvisioningType(targetProvisioningType);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequest withJitPreProvisioningGroups(
            JitPreProvisioningGroupsTO jitPreProvisioningGroups
    ){
        this.setJitPreProvisioningGroups(jitPreProvisioningGroups);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequest withPreview(Boolean preview){
        this.setPreview(preview);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequest withRetentionPeriod(Period retentionPeriod){
        this.setRetentionPeriod(retentionPeriod);
        return this;
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through the
     * getter.
     */
    public BrokerDirectorySwitchProvisioningRequest withBrokerDirectoriesConfiguration(List<BrokerDirectoriesConfigurationTO> directoriesConfiguration) {
        this.setDirectoriesConfiguration(directoriesConfiguration);
        return this;
    }

    /**
     * The parameter name differs from the field, but the object is stored as identityProvider.
     */
    public BrokerDirectorySwitchProvisioningRequest withBrokerIdentityProvider(BrokerIdentityProviderTO directorySwitchIdentityProvider) {
        this.setIdentityProvider(directorySwitchIdentityProvider);
        return this;
    }

}
