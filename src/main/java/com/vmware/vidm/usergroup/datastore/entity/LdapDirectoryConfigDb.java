/*
 * Persists one tenant's LDAP directory connection and search settings as a JPA entity that also
 * serves as the LdapDirectoryConfig model. The mapping annotations sit on the getters, so the
 * provider reads and writes state through the accessors rather than the fields. The class is
 * annotated @Auditable, and the id and bind password getters carry @SuppressAudit. Columns marked
 * not updatable (id, uuid, tenantId, timestamp) keep their inserted values even if a setter later
 * changes them in memory.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.UUID;

/**
 * The table and sequence names are quoted so the database keeps their mixed case. allocationSize
 * 51 lets the provider hand out up to 51 ids per sequence round trip, and initialValue 101 applies
 * when the sequence is created from this mapping.
 */
@Auditable
@Entity
@Table(name = "\"UGS_LDAP_Directory_config\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_Directory_config_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class LdapDirectoryConfigDb
        extends VersionedDb<LdapDirectoryConfig>
        implements LdapDirectoryConfig {

    /**
     * Under property access, column names default to the getter property names, not to these field
     * names.
     */
    private Integer id;
    private UUID uuid;
    private String name;
    private Integer brokerDirectoryInternalId;
    private String tenantId;
    private String host;
    private Integer port;
    private String secondaryHost;
    private Integer secondaryPort;
    private LdapDirectoryConfigType type;
    private String sslCertificate;
    private String sslCertificateFileName;
    private String secondarySslCertificate;
    private String secondarySslCertificateFileName;
    private String bindDN;
    private String bindDNPassword;
    private String baseDN;
    private String directorySearchAttribute;
    private Boolean useSsl;
    private Boolean useSecondarySsl;
    private Boolean useStartTls;
    private String customDirectorySearchAttribute;
    private String customGroupDirectorySearchAttribute;
    private String groupObjectQuery;
    private String userObjectQuery;
    private String customUserMembershipFilter;
    private String membershipAttribute;
    private String objectUuidAttribute;
    private String customUserFilter;
    private String customGroupFilter;
    private String bindUserObjectQuery;
    /**
     * Primitive boolean: it starts as false and can never be null, unlike the Boolean SSL and TLS
     * flags, which stay null until set.
     */
    private boolean useForAuthentication;
    private Long timestamp;
    private String retentionPeriod;
    private DirectoryConfigMigrationStatus migrationStatus;
    /**
     * Runtime-only flag with no getX/setX pair, so it is not one of the mapped properties.
     */
    private Boolean domainChanged;

    /**
     * Surrogate key drawn from the idgen sequence; it must not be null and an update never
     * rewrites it.
     */
    @Column(name = "id", updatable = false, nullable = false)
    @SuppressAudit
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @Column(updatable = false)
    @Identifier(unique = Identifier.Scope.GLOBAL)
    public UUID getUuid() { return uuid; }

    public void setUuid(UUID uuid) { this.uuid = uuid; }

    /**
     * Owning tenant: required, and written only on insert, so an update cannot move a config to
     * another tenant.
     */
    @Override
    @Column(updatable = false, nullable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Column(nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JoinColumn(table = "\"UGS_Directory\"", referencedColumnName = "internalId")
    public Integer getBrokerDirectoryInternalId() {
        return brokerDirectoryInternalId;
    }

    public void setBrokerDirectoryInternalId(Integer brokerDirectoryInternalId) {
        this.brokerDirectoryInternalId = brokerDirectoryInternalId;
    }

    /**
     * Boolean wrapper, so null (never set) is distinct from false.
     */
    public Boolean getUseSsl() {
        return useSsl;
    }

    public void setUseSsl(Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public Boolean getUseStartTls() {
        return useStartTls;
    }

    public void setUseStartTls(Boolean useStartTls) {
        this.useStartTls = useStartTls;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String domainControllerHost) {
        this.host = domainControllerHost;
    }

    public String getSecondaryHost() {
        return this.secondaryHost;
    }

    public void setSecondaryHost(String domainControllerSecondaryHost) {
        this.secondaryHost = domainControllerSecondaryHost;
    }

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer domainControllerPort) {
        this.port = domainControllerPort;
    }

    public void setSecondaryPort(Integer domainControllerSecondaryPort) {
        this.secondaryPort = domainControllerSecondaryPort;
    }

    public Integer getSecondaryPort() {
        return this.secondaryPort;
    }

    /**
     * Stored as the enum constant's name, so renaming a constant stops existing rows from loading.
     */
    @Enumerated(EnumType.STRING)
    public LdapDirectoryConfigType getType() {
        return this.type;
    }

    public void setType(LdapDirectoryConfigType type) {
        this.type = type;
    }

    public String getSslCertificate() {
        return this.sslCertificate;
    }

    public void setSslCertificate(String certificate) {
        this.sslCertificate = certificate;
    }

    public String getSslCertificateFileName() {
        return sslCertificateFileName;
    }

    public void setSslCertificateFileName(String sslCertificateFileName) {
        this.sslCertificateFileName = sslCertificateFileName;
    }

    public String getSecondarySslCertificate() {
        return secondarySslCertificate;
    }

    public void setSecondarySslCertificate(String secondarySslCertificate) {
        this.secondarySslCertificate = secondarySslCertificate;
    }

    public String getSecondarySslCertificateFileName() {
        return secondarySslCertificateFileName;
    }

    public void setSecondarySslCertificateFileName(String secondarySslCertificateFileName) {
        this.secondarySslCertificateFileName = secondarySslCertificateFileName;
    }

    public Boolean getUseSecondarySsl() {
        return this.useSecondarySsl;
    }
    public void setUseSecondarySsl(Boolean useSecondarySsl) {
        this.useSecondarySsl = useSecondarySsl;
    }

    public String getBindDN() {
        return this.bindDN;
    }

    public void setBindDN(String bindDn) {
        this.bindDN = bindDn;
    }

    @Override
    @SuppressAudit
    public String getBindDNPassword() {
        return this.bindDNPassword;
    }

    @Override
    public void setBindDNPassword(String bindDnPassword) {
        this.bindDNPassword = bindDnPassword;

    }

    public String getBaseDN() {
        return this.baseDN;
    }

    public void setBaseDN(String baseDn) {
        this.baseDN = baseDn;
    }

    public String getDirectorySearchAttribute() {
        return this.directorySearchAttribute;
    }
    public void setDirectorySearchAttribute(String directorySearchAttribute) {
        this.directorySearchAttribute = directorySearchAttribute;
    }

    public String getCustomDirectorySearchAttribute() {
        return customDirectorySearchAttribute;
    }

    public void setCustomDirectorySearchAttribute(String directorySearchUserAttribute) {
        this.customDirectorySearchAttribute = directorySearchUserAttribute;
    }


    public String getCustomGroupDirectorySearchAttribute() {
        return customGroupDirectorySearchAttribute;
    }

    public void setCustomGroupDirectorySearchAttribute(String directorySearchGroupAttribute) {
        this.customGroupDirectorySearchAttribute = directorySearchGroupAttribute;
    }

    public String getGroupObjectQuery() {
        return groupObjectQuery;
    }


    public void setGroupObjectQuery(String groupsFilterQuery) {
        this.groupObjectQuery = groupsFilterQuery;
    }

    public String getUserObjectQuery() {
        return userObjectQuery;
    }

    public void setUserObjectQuery(String usersFilterQuery) {
        this.userObjectQuery = usersFilterQuery;
    }

    public String getCustomUserMembershipFilter() {
        return this.customUserMembershipFilter;
    }


    public void setCustomUserMembershipFilter(String userMembershipsFilterQuery) {
        this.customUserMembershipFilter = userMembershipsFilterQuery;
    }

    public String getMembershipAttribute() {
        return membershipAttribute;
    }

    public void setMembershipAttribute(final String membershipAttribute) {
        this.membershipAttribute = membershipAttribute;
    }

    public String getObjectUuidAttribute() {
        return objectUuidAttribute;
    }

    public void setObjectUuidAttribute(final String objectUuidAttribute) {
        this.objectUuidAttribute = objectUuidAttribute;
    }

    public String getCustomUserFilter() {
        return this.customUserFilter;
    }

    public void setCustomUserFilter(String uniquelyIdentifiableAttributeForUser) {
        this.customUserFilter = uniquelyIdentifiableAttributeForUser;
    }

    public String getCustomGroupFilter() {
        return this.customGroupFilter;
    }

    public void setCustomGroupFilter(String uniquelyIdentifiableAttributeForGroup) {
        this.customGroupFilter = uniquelyIdentifiableAttributeForGroup;
    }

    public String getBindUserObjectQuery() {
        return this.bindUserObjectQuery;
    }

    public void setBindUserObjectQuery(String bindUserObjectQuery) {
        this.bindUserObjectQuery = bindUserObjectQuery;
    }

    public boolean getUseForAuthentication() {
        return useForAuthentication;
    }

    public void setUseForAuthentication(boolean useForAuthentication) {
        this.useForAuthentication = useForAuthentication;
    }

    /**
     * Written only on insert, so later changes to this value are not persisted.
     */
    @Column(updatable = false)
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(String retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    /**
     * Stored by constant name, like type, so the same renaming rule applies.
     */
    @Enumerated(EnumType.STRING)
    public DirectoryConfigMigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    @Transient
    public Boolean fetchDomainChanged() {
        return this.domainChanged;
    }

    /**
     * The value lives only on this instance and is never persisted.
     */
    public void updateDomainChanged(Boolean domainChanged) {
        this.domainChanged = domainChanged;
    }
}
