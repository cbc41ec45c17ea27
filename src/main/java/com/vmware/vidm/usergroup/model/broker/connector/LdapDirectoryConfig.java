/*
 * Defines the contract for an LDAP directory connection setup: a primary and a secondary host and
 * port with SSL and StartTLS flags and certificates, bind credentials, base DN, search attributes,
 * user and group filter queries, and tenant, version, timestamp, retention and migration state.
 * Bean Validation annotations on the getters set the limits an implementation must meet when it is
 * validated. Each with method calls the matching setter and returns the same instance, so calls
 * can be chained. fill uses that chain to overwrite this config with another config's values,
 * except id, timestamp and the domain-changed flag. Implementations hold the state.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.UUID;

/**
 * Typed on itself for TenantEntity and Versioned, and Serializable, so an implementing class must
 * keep serializable state to be written out.
 */
public interface LdapDirectoryConfig extends TenantEntity<LdapDirectoryConfig>, Versioned<LdapDirectoryConfig>, Serializable {
    /**
     * Boxed Boolean, so SSL can be unset (null) as well as true or false, and fill copies a null
     * as it is.
     */
    Boolean getUseSsl();
    void setUseSsl(Boolean useSsl);

    Boolean getUseSecondarySsl();
    void setUseSecondarySsl(Boolean useSecondarySsl);

    Boolean getUseStartTls();
    void setUseStartTls(Boolean useStartTls);

    /**
     * The Integer id is not copied by fill, so a filled target keeps its own id while taking the
     * source's uuid.
     */
    void setId(Integer id);

    Integer getId();

    UUID getUuid();

    void setUuid(UUID uuid);

    @NotBlank(message = "ldapdirectoryconfig.name.required")
    String getName();

    void setName(String name);

    Integer getBrokerDirectoryInternalId();

    void setBrokerDirectoryInternalId(Integer brokerDirectoryInternalId);

    @Size(min = 1, max = 256, message = "ldapdirectoryconfig.host.length.greater.than.max.length")
    String getHost();

    void setHost(String host);

    /**
     * Same limits as the primary host with its own message key, and a null secondary host passes,
     * so this host can be left out.
     */
    @Size(min = 1, max = 256, message = "ldapdirectoryconfig.secondaryhost.length.greater.than.max.length")
    String getSecondaryHost();

    void setSecondaryHost(String secondaryHost);

    @Min(value = 1, message = "ldapdirectoryconfig.port.is.invalid")
    @Max(value = 65535, message = "ldapdirectoryconfig.port.is.invalid")
    Integer getPort();

    void setPort(Integer port);

    void setSecondaryPort(Integer secondaryPort);

    /**
     * Same 1 to 65535 range as the primary port but reports its own message key.
     */
    @Min(value = 1, message = "ldapdirectoryconfig.secondaryport.is.invalid")
    @Max(value = 65535, message = "ldapdirectoryconfig.secondaryport.is.invalid")
    Integer getSecondaryPort();

    /**
     * The only field here that must be non-null without also being non-blank.
     */
    @NotNull(message = "ldapdirectoryconfig.connection.type.required")
    LdapDirectoryConfigType getType();

    void setType(LdapDirectoryConfigType type);

    String getSslCertificate();

    void setSslCertificate(String sslCertificate);

    String getSslCertificateFileName();

    void setSslCertificateFileName(String sslCertificateFileName);

    String getSecondarySslCertificate();

    void setSecondarySslCertificate(String secondarySslCertificate);

    String getSecondarySslCertificateFileName();

    void setSecondarySslCertificateFileName(String secondarySslCertificateFileName);

    /**
     * Bind DN and its password must both be non-blank for the config to validate.
     */
    @NotBlank(message = "ldapdirectoryconfig.bind.dn.required")
    String getBindDN();

    void setBindDN(String bindDN);

    @NotBlank(message = "ldapdirectoryconfig.bind.dn.password.required")
    String getBindDNPassword();

    void setBindDNPassword(String bindDNPassword);

    /**
     * Base DN carries no constraint, so it may be null or empty.
     */
    String getBaseDN();

    void setBaseDN(String baseDN);

    /**
     * Required, while the custom user and group search attributes below are optional.
     */
    @NotBlank(message = "ldapdirectoryconfig.directory.search.attr.required")
    String getDirectorySearchAttribute();

    void setDirectorySearchAttribute(String name);

    /**
     * Both withDirectorySearchUserAttribute and withCustomDirectorySearchAttribute write this
     * value.
     */
    String getCustomDirectorySearchAttribute();

    void setCustomDirectorySearchAttribute(String directorySearchAttribute);

    String getCustomGroupDirectorySearchAttribute();

    void setCustomGroupDirectorySearchAttribute(String customGroupDirectorySearchAttribute);

    @NotBlank(message = "ldapdirectoryconfig.groups.filter.query.required")
    String getGroupObjectQuery();

    void setGroupObjectQuery(String groupObjectQuery);

    @NotBlank(message = "ldapdirectoryconfig.users.filter.query.required")
    String getUserObjectQuery();

    void setUserObjectQuery(String userObjectQuery);

    String getCustomUserMembershipFilter();

    void setCustomUserMembershipFilter(String customUserMembershipFilter);

    String getMembershipAttribute();

    void setMembershipAttribute(String membershipAttribute);

    @NotBlank(message = "ldapdirectoryconfig.object.uuid.attribute.required")
    String getObjectUuidAttribute();

    void setObjectUuidAttribute(String objectUuidAttribute);

    String getCustomUserFilter();

    void setCustomUserFilter(String customUserFilter);

    String getCustomGroupFilter();

    void setCustomGroupFilter(String customGroupFilter);

    /**
     * The bind user query is required, like the user and group object queries.
     */
    @NotBlank(message = "ldapdirectoryconfig.bind.user.filter.query.required")
    String getBindUserObjectQuery();

    void setBindUserObjectQuery(String bindUserObjectQuery);

    /**
     * Primitive boolean, so it is never null; the Boolean taken by withUseForAuthentication is
     * unboxed on the way in.
     */
    boolean getUseForAuthentication();

    void setUseForAuthentication(boolean useForAuthentication);

    /**
     * Not copied by fill, so a filled target keeps its own timestamp.
     */
    Long getTimestamp();

    void setTimestamp(Long timestamp);

    /**
     * Held as a plain String; no format or range is enforced here.
     */
    String getRetentionPeriod();
    
    void setRetentionPeriod(String retentionPeriod);

    DirectoryConfigMigrationStatus getMigrationStatus();

    void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus);

    /**
     * Named outside the get/set pattern, so JavaBeans introspection does not see it as a property,
     * and fill does not copy it.
     */
    Boolean fetchDomainChanged();

    void updateDomainChanged(Boolean domainChanged);

    /**
     * Changes this instance and returns it, not a copy, so a chain of with calls edits one object.
     */
    default LdapDirectoryConfig withName(String name) {
        setName(name);
        return this;
    }

    /**
     * The value is stored as the timestamp, though the parameter is named createdDate.
     */
    default LdapDirectoryConfig withTimestamp(Long createdDate) {
        setTimestamp(createdDate);
        return this;
    }

    default LdapDirectoryConfig withUuid(UUID uuid){
        setUuid(uuid);
        return this;
    }

    default LdapDirectoryConfig withBrokerDirectoryInternalId(Integer brokerDirectoryInternalId) {
        setBrokerDirectoryInternalId(brokerDirectoryInternalId);
        return this;
    }

    /**
     * Sets only the primary host; withSecondaryHost sets the other.
     */
    default LdapDirectoryConfig withDomainControllerHost(String host){
        setHost(host);
        return this;
    }

    default LdapDirectoryConfig withDomainControllerPort(Integer port) {
        setPort(port);
        return this;
    }

    default LdapDirectoryConfig withUseSsl(Boolean useSsl) {
        setUseSsl(useSsl);
        return this;
    }

    default LdapDirectoryConfig withUseSecondarySsl(Boolean useSecondarySsl) {
        setUseSecondarySsl(useSecondarySsl);
        return this;
    }

    default LdapDirectoryConfig withUseStartTls(Boolean useStartTls) {
        setUseStartTls(useStartTls);
        return this;
    }

    default LdapDirectoryConfig withType(LdapDirectoryConfigType type){
        setType(type);
        return this;
    }

    default LdapDirectoryConfig withSslCertificateFileName(String fileName) {
        setSslCertificateFileName(fileName);
        return this;
    }

    /**
     * Sets the primary certificate content; the file name is set apart by
     * withSslCertificateFileName.
     */
    default LdapDirectoryConfig withCertificate(String certificate) {
        setSslCertificate(certificate);
        return this;
    }

    default LdapDirectoryConfig withSecondarySslCertificateFileName(String fileName) {
        setSecondarySslCertificateFileName(fileName);
        return this;
    }

    default LdapDirectoryConfig withSecondarySslCertificate(String secondarySslCertificate) {
        setSecondarySslCertificate(secondarySslCertificate);
        return this;
    }

    default LdapDirectoryConfig withBindDn(String bindDn){
        setBindDN(bindDn);
        return this;
    }

    default LdapDirectoryConfig withBindDnPassword(String bindDnPassword){
        setBindDNPassword(bindDnPassword);
        return this;
    }

    default LdapDirectoryConfig withBaseDn(String baseDn){
        setBaseDN(baseDn);
        return this;
    }

    default LdapDirectoryConfig withDirectorySearchAttribute(String directorySearchAttribute){
        setDirectorySearchAttribute(directorySearchAttribute);
        return this;
    }

    /**
     * Writes the same field as withCustomDirectorySearchAttribute; fill calls both with the same
     * source value, so the result does not change.
     */
    default LdapDirectoryConfig withDirectorySearchUserAttribute(String directorySearchUserAttribute){
        setCustomDirectorySearchAttribute(directorySearchUserAttribute);
        return this;
    }

    default LdapDirectoryConfig withGroupObjectQuery(String groupsFilterQuery){
        setGroupObjectQuery(groupsFilterQuery);
        return this;
    }

    default LdapDirectoryConfig withUserObjectQuery(String userObjectQuery){
        setUserObjectQuery(userObjectQuery);
        return this;
    }

    default LdapDirectoryConfig withCustomUserMembershipFilter(String customUserMembershipFilter){
        setCustomUserMembershipFilter(customUserMembershipFilter);
        return this;
    }

    default LdapDirectoryConfig withMembershipAttribute(String membershipAttribute){
        setMembershipAttribute(membershipAttribute);
        return this;
    }

    default LdapDirectoryConfig withObjectUuidAttribute(String objectUuidAttribute){
        setObjectUuidAttribute(objectUuidAttribute);
        return this;
    }

    default LdapDirectoryConfig withCustomUserFilter(String customUserFilter){
        setCustomUserFilter(customUserFilter);
        return this;
    }

    default LdapDirectoryConfig withCustomGroupFilter(String customGroupFilter){
        setCustomGroupFilter(customGroupFilter);
        return this;
    }

    /**
     * Sets the bind user object query, the value checked by the NotBlank on
     * getBindUserObjectQuery.
     */
    default LdapDirectoryConfig withBindUserFilterQuery(String bindUserFilterQuery){
        setBindUserObjectQuery(bindUserFilterQuery);
        return this;
    }

    default LdapDirectoryConfig withCustomGroupDirectorySearchAttribute(String customGroupDirectorySearchAttribute){
        setCustomGroupDirectorySearchAttribute(customGroupDirectorySearchAttribute);
        return this;
    }

    default LdapDirectoryConfig withCustomDirectorySearchAttribute(String customDirectorySearchAttribute){
        setCustomDirectorySearchAttribute(customDirectorySearchAttribute);
        return this;
    }

    /**
     * Unboxes the argument into the primitive setter, so passing null throws NullPointerException.
     */
    default LdapDirectoryConfig withUseForAuthentication(Boolean usedForAuthentication){
        setUseForAuthentication(usedForAuthentication);
        return this;
    }

    default LdapDirectoryConfig withSecondaryHost(String secondaryHost){
        setSecondaryHost(secondaryHost);
        return this;
    }
    
    default LdapDirectoryConfig withSecondaryPort(Integer secondaryPort){
        setSecondaryPort(secondaryPort);
        return this;
    }

    default LdapDirectoryConfig withRetentionPeriod(String retentionPeriod){
        setRetentionPeriod(retentionPeriod);
        return this;
    }

    default LdapDirectoryConfig withMigrationStatus(DirectoryConfigMigrationStatus migrationStatus){
        setMigrationStatus(migrationStatus);
        return this;
    }

    /**
     * Overwrites this config in place with the values of from and returns this; no validation
     * runs, and a null in from replaces a set value here, so a source with secondaryPort null and
     * port 636 leaves this config with port 636 and no secondary port whatever it held before.
     */
    default LdapDirectoryConfig fill(LdapDirectoryConfig from) {
        // Fails fast instead of letting the first getter call on a null source throw
        // NullPointerException.
        if(from == null)
            throw new IllegalArgumentException("Directory Config 'from' not provided");

        // The order does not matter except that the custom directory search attribute is set twice
        // with the same value.
        return withUuid(from.getUuid())
                .withName(from.getName())
                .withBrokerDirectoryInternalId(from.getBrokerDirectoryInternalId())
                .withType(from.getType())
                .withDomainControllerHost(from.getHost())
                .withDomainControllerPort(from.getPort())
                .withSecondaryHost(from.getSecondaryHost())
                .withSecondaryPort(from.getSecondaryPort())
                .withSslCertificateFileName(from.getSslCertificateFileName())
                .withCertificate(from.getSslCertificate())
                .withSecondarySslCertificateFileName(from.getSecondarySslCertificateFileName())
                .withSecondarySslCertificate(from.getSecondarySslCertificate())
                .withBindDn(from.getBindDN())
                .withBindDnPassword(from.getBindDNPassword())
                .withBaseDn(from.getBaseDN())
                .withDirectorySearchAttribute(from.getDirectorySearchAttribute())
                .withDirectorySearchUserAttribute(from.getCustomDirectorySearchAttribute())
                .withGroupObjectQuery(from.getGroupObjectQuery())
                .withUserObjectQuery(from.getUserObjectQuery())
                .withCustomUserMembershipFilter(from.getCustomUserMembershipFilter())
                .withMembershipAttribute(from.getMembershipAttribute())
                .withObjectUuidAttribute(from.getObjectUuidAttribute())
                .withCustomUserFilter(from.getCustomUserFilter())
                .withCustomGroupFilter(from.getCustomGroupFilter())
                .withBindUserFilterQuery(from.getBindUserObjectQuery())
                .withUseSsl(from.getUseSsl())
                .withUseStartTls(from.getUseStartTls())
                .withUseSecondarySsl(from.getUseSecondarySsl())
                .withCustomGroupDirectorySearchAttribute(from.getCustomGroupDirectorySearchAttribute())
                .withCustomDirectorySearchAttribute(from.getCustomDirectorySearchAttribute())
                .withUseForAuthentication(from.getUseForAuthentication())
                .withMigrationStatus(from.getMigrationStatus())
                .withRetentionPeriod(from.getRetentionPeriod());
    }
}
