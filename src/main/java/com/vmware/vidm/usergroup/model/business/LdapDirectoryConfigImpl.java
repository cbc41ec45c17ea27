/*
 * Holds one LDAP directory's connection and search settings as a mutable bean behind the
 * LdapDirectoryConfig interface. It covers the primary and secondary host, port and TLS
 * certificate, the bind credentials, the base DN, search attributes and filters, and bookkeeping
 * such as tenant, version, timestamps and migration status. Each accessor reads or writes its own
 * field directly, with no validation, defaulting or copying, so callers get back exactly what was
 * last set. Apart from the authentication flag, every field is a reference type that stays null
 * until it is set.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * No constructor is declared, so an instance starts with every field at its default and is filled
 * through the setters in any order; nothing here checks that required settings were supplied
 * before use.
 */
public class LdapDirectoryConfigImpl implements LdapDirectoryConfig {
	/**
	 * Because it is an Integer, an unassigned id reads as null, which callers can tell apart from
	 * a real id of 0.
	 */
	private Integer id;

	/**
	 * uuid and id are separate fields with separate setters; setting one never fills in the other.
	 */
	private UUID uuid;
	private String name;
	private Integer brokerDirectoryInternalId;
	private String tenantId;
	/**
	 * host and port describe the primary server and are set independently, so a host with a null
	 * port is possible; the secondary host, port, certificate and SSL flag form a parallel set
	 * that the class never falls back to or checks against the primary.
	 */
	private String host;
	private Integer port;
	private String secondaryHost;
	private Integer secondaryPort;
	private LdapDirectoryConfigType type;

	/**
	 * The certificate text and its file name are two unrelated strings; setting one leaves the
	 * other as it was.
	 */
	private String sslCertificateFileName;
	private String sslCertificate;
    private String bindDN;
	/**
	 * Stored exactly as passed to the setter and returned unchanged by the getter; this class does
	 * no encryption or masking of it.
	 */
	private String bindDNPassword;
	private String baseDN;
	private String directorySearchAttribute;
	/**
	 * The class puts no rule between useSsl and useStartTls: each may be true, false or null
	 * independently, and null is distinct from false.
	 */
	private Boolean useSsl;
	private Boolean useStartTls;
	private String customDirectorySearchAttribute;
	private String customGroupDirectorySearchAttribute;
	/**
	 * The query, filter and attribute strings from here down are opaque to this class: it neither
	 * parses nor validates them, so a malformed LDAP filter is accepted here unchanged.
	 */
	private String groupObjectQuery;
	private String userObjectQuery;
	private String customUserMembershipFilter;
	private String membershipAttribute;
	private String objectUuidAttribute;

	private String customUserFilter;

	private String customGroupFilter;

	private String bindUserObjectQuery;
	
	/**
	 * The only primitive field, so it defaults to false and its getter can never return null,
	 * unlike the Boolean flags.
	 */
	private boolean useForAuthentication;

	private LocalDateTime createdDate;
	/**
	 * timestamp and version are plain holders; nothing in this class increments or refreshes them,
	 * so they hold whatever value was last set.
	 */
	private Long timestamp;
	private Long version;
	private String secondarySslCertificateFileName;
	private String secondarySslCertificate;
	private Boolean useSecondarySsl;
	/**
	 * createdDate and lastModifiedDate are LocalDateTime values with no zone or offset, stored as
	 * given.
	 */
	private LocalDateTime lastModifiedDate;
	private String retentionPeriod;
	private DirectoryConfigMigrationStatus migrationStatus;
	/**
	 * Read and written only through fetchDomainChanged and updateDomainChanged, not through
	 * get/set methods.
	 */
	private Boolean domainChanged;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Integer getBrokerDirectoryInternalId() {
		return brokerDirectoryInternalId;
	}

	@Override
	public void setBrokerDirectoryInternalId(Integer brokerDirectoryInternalId) {
		this.brokerDirectoryInternalId = brokerDirectoryInternalId;
	}

	@Override
	public Boolean getUseSsl() {
		return useSsl;
	}

	@Override
	public void setUseSsl(Boolean useSsl) {
		this.useSsl = useSsl;
	}

	@Override
	public Boolean getUseSecondarySsl() {
		return useSecondarySsl;
	}

	@Override
	public void setUseSecondarySsl(Boolean useSecondarySsl) {
		this.useSecondarySsl = useSecondarySsl;
	}

	@Override
	public Boolean getUseStartTls() {
		return useStartTls;
	}

	@Override
	public void setUseStartTls(Boolean useStartTls) {
		this.useStartTls = useStartTls;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String domainControllerHost) {
		this.host = domainControllerHost;
	}

	@Override
	public String getSecondaryHost() {
		return secondaryHost;
	}

	@Override
	public void setSecondaryHost(String domainControllerSecondaryHost) {
		this.secondaryHost = domainControllerSecondaryHost;
	}

	@Override
	public Integer getPort() {
		return port;
	}

	@Override
	public void setPort(Integer domainControllerPort) {
		this.port = domainControllerPort;
	}

	@Override
	public void setSecondaryPort(Integer domainControllerSecondaryPort) {
		this.secondaryPort = domainControllerSecondaryPort;
	}

	@Override
	public Integer getSecondaryPort() {
		return secondaryPort;
	}

	/**
	 * EnumType.STRING makes a JPA mapping that reads this annotation store the constant's name
	 * instead of its ordinal, so reordering LdapDirectoryConfigType constants does not change how
	 * stored values are read, while renaming one does.
	 */
	@Override
	@Enumerated(EnumType.STRING)
	public LdapDirectoryConfigType getType() {
		return type;
	}

	@Override
	public void setType(LdapDirectoryConfigType type) {
		this.type = type;
	}

	@Override
	public String getSslCertificateFileName() {
		return sslCertificateFileName;
	}

	@Override
	public void setSslCertificateFileName(String sslCertificateFileName) {
		this.sslCertificateFileName = sslCertificateFileName;
	}

	@Override
	public String getSslCertificate() {
		return sslCertificate;
	}

	@Override
	public void setSslCertificate(String certificate) {
		this.sslCertificate = certificate;
	}

	@Override
	public String getSecondarySslCertificateFileName() {
		return secondarySslCertificateFileName;
	}


	@Override
	public void setSecondarySslCertificateFileName(String secondarySslCertificateFileName) {
		this.secondarySslCertificateFileName = secondarySslCertificateFileName;
	}

	@Override
	public String getSecondarySslCertificate() {
		return secondarySslCertificate;
	}

	@Override
	public void setSecondarySslCertificate(String secondarySslCertificate) {
		this.secondarySslCertificate = secondarySslCertificate;
	}

	@Override
	public String getBindDN() {
		return bindDN;
	}

	@Override
	public void setBindDN(String bindDn) {
		this.bindDN = bindDn;
	}

	@Override
	public String getBindDNPassword() {
		return bindDNPassword;
	}

	@Override
	public void setBindDNPassword(String bindDnPassword) {
		this.bindDNPassword = bindDnPassword;
	}

	@Override
	public String getBaseDN() {
		return baseDN;
	}

	@Override
	public void setBaseDN(String baseDn) {
		this.baseDN = baseDn;
	}

	@Override
	public String getDirectorySearchAttribute() {
		return directorySearchAttribute;
	}

	@Override
	public void setDirectorySearchAttribute(String directorySearchAttribute) {
		this.directorySearchAttribute = directorySearchAttribute;
	}

	@Override
	public String getCustomDirectorySearchAttribute() {
		return customDirectorySearchAttribute;
	}

	@Override
	public void setCustomDirectorySearchAttribute(String directorySearchUserAttribute) {
		this.customDirectorySearchAttribute = directorySearchUserAttribute;
	}

	@Override
	public String getCustomGroupDirectorySearchAttribute() {
		return customGroupDirectorySearchAttribute;
	}

	@Override
	public void setCustomGroupDirectorySearchAttribute(String directorySearchGroupAttribute) {
		this.customGroupDirectorySearchAttribute = directorySearchGroupAttribute;
	}

	@Override
	public String getGroupObjectQuery() {
		return groupObjectQuery;
	}

	@Override
	public void setGroupObjectQuery(String groupsFilterQuery) {
		this.groupObjectQuery = groupsFilterQuery;
	}

	@Override
	public String getUserObjectQuery() {
		return userObjectQuery;
	}

	@Override
	public void setUserObjectQuery(String usersFilterQuery) {
		this.userObjectQuery = usersFilterQuery;
	}

	@Override
	public String getCustomUserMembershipFilter() {
		return customUserMembershipFilter;
	}

	@Override
	public void setCustomUserMembershipFilter(String userMembershipsFilterQuery) {
		this.customUserMembershipFilter = userMembershipsFilterQuery;
	}

	@Override
	public String getMembershipAttribute() {
		return membershipAttribute;
	}

	@Override
	public void setMembershipAttribute(String membershipAttribute) {
		this.membershipAttribute = membershipAttribute;
	}

	@Override
	public String getObjectUuidAttribute() {
		return objectUuidAttribute;
	}

	@Override
	public void setObjectUuidAttribute(String objectUuidAttribute) {
		this.objectUuidAttribute = objectUuidAttribute;
	}

	@Override
	public String getCustomUserFilter() {
		return customUserFilter;
	}

	@Override
	public void setCustomUserFilter(String uniquelyIdentifiableAttributeForUser) {
		this.customUserFilter = uniquelyIdentifiableAttributeForUser;
	}

	@Override
	public String getCustomGroupFilter() {
		return customGroupFilter;
	}

	@Override
	public void setCustomGroupFilter(String uniquelyIdentifiableAttributeForGroup) {
		this.customGroupFilter = uniquelyIdentifiableAttributeForGroup;
	}

	@Override
	public String getBindUserObjectQuery() {
		return bindUserObjectQuery;
	}

	@Override
	public void setBindUserObjectQuery(String bindUserObjectQuery) {
		this.bindUserObjectQuery = bindUserObjectQuery;
	}

	@Override
	public boolean getUseForAuthentication() {
		return useForAuthentication;
	}

	@Override
	public void setUseForAuthentication(boolean useForAuthentication) {
		this.useForAuthentication = useForAuthentication;
	}

	@Override
	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getRetentionPeriod() {
		return retentionPeriod;
	}


	@Override
	public void setRetentionPeriod(String retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}

	/**
	 * Same name-based enum mapping as getType, so stored values depend on
	 * DirectoryConfigMigrationStatus constant names, not on their order.
	 */
	@Override
	@Enumerated(EnumType.STRING)
	public DirectoryConfigMigrationStatus getMigrationStatus() {
		return migrationStatus;
	}

	@Override
	public void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
		this.migrationStatus = migrationStatus;
	}


	/**
	 * The fetch/update names fall outside the JavaBeans get/set pattern, so bean-property tools do
	 * not see domainChanged as a property; this returns null until updateDomainChanged has been
	 * called.
	 */
	@Override
	public Boolean fetchDomainChanged() {
		return domainChanged;
	}


	@Override
	public void updateDomainChanged(Boolean domainChanged) {
		this.domainChanged = domainChanged;
	}

	@Override
	public Long getVersion() {
		return version;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}

	@Override
	public LocalDateTime getCreatedDate() {
		return createdDate;
	}

	@Override
	public void setCreatedDate(LocalDateTime createdDate) {
		this.createdDate = createdDate;
	}

	@Override
	public LocalDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	@Override
	public void setLastModifiedDate(LocalDateTime modifiedDate) {
		this.lastModifiedDate = modifiedDate;
	}
}
