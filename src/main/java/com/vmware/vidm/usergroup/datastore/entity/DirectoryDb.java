/*
 * Auditable JPA entity for one UGS_Directory row, versioned through VersionedDb, exposed as the
 * Directory interface. It keeps a sequence-generated Integer internal key and a separate unique
 * UUID that cannot change after insert. Two collections, domains and LDAP directory configs, are
 * eager element collections in their own tables, each joined back on internalId. The
 * pre-provisioned groups list and the two derived getters are transient, so they are filled or
 * computed in memory and never stored in this table. The audit annotations keep the internal key,
 * deletion flag and tenant id out of audit records.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.LdapDirectoryConfigImpl;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@Auditable
@Entity
@Table(name = "\"UGS_Directory\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_Directory_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class DirectoryDb extends VersionedDb<Directory> implements Directory {

	private Integer internalId;
	private UUID id;
	private String name;
	private DirectoryType type;
	private String tenantId;
	private Set<Domain> domains;
	private boolean dynamicDomainSupported;
	private boolean markedForDeletion;
	private DirectorySourceType source;
	private Set<LdapDirectoryConfigImpl> ldapDirectoryConfigs;
	private Boolean preProvisionedGroupsEnabled;
	private List<PreProvisionedGroups> preProvisionedGroups;

	/**
	 * Stays null until the entity is persisted and the provider takes a value from
	 * UGS_Directory_internalId_seq, which starts at 101; getResourceInternalId depends on it.
	 */
	@Override
	@Id @Column(updatable = false) @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL) @SuppressAudit
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
	public Integer getInternalId() {
		return this.internalId;
	}

	public void setInternalId(Integer internalId) {
		this.internalId = internalId;
	}

	/**
	 * Excluded from audit, so flipping this flag leaves no audit entry even though it is still
	 * stored.
	 */
	@SuppressAudit
	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}

	/**
	 * Fetched eagerly, so every load of a directory also reads its rows from
	 * UGS_LDAP_Directory_config; getDirectoryConfigUuid chooses from this set.
	 */
	@Embedded @ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "\"UGS_LDAP_Directory_config\"", joinColumns = {
			@JoinColumn(name = "brokerDirectoryInternalId", insertable = false, updatable = false, referencedColumnName = "internalId") })
	public Set<LdapDirectoryConfigImpl> getLdapDirectoryConfigs() {
		return ldapDirectoryConfigs;
	}

	public void setLdapDirectoryConfigs(Set<LdapDirectoryConfigImpl> ldapDirectoryConfigs) {
		this.ldapDirectoryConfigs = ldapDirectoryConfigs;
	}


	/**
	 * Each domain row in UGS_Directory_domains carries this directory's internalId in its
	 * directoryId column, not the public UUID.
	 */
	@Override
	@Embedded @ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "\"UGS_Directory_domains\"",
			joinColumns = @JoinColumn(name = "directoryId", referencedColumnName = "internalId"))
	public Set<Domain> getDomains() {
		return domains;
	}

	public void setDomains(Set<Domain> domains) {
		this.domains = domains;
	}

	@Column
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The enum is stored by constant name in directoryType, so renaming a DirectoryType constant
	 * leaves existing rows unreadable.
	 */
	@Override
	@Column(name = "directoryType")
	@Enumerated(EnumType.STRING)
	public DirectoryType getType() {
		return type;
	}

	public void setType(DirectoryType type) {
		this.type = type;
	}
	
	public boolean isDynamicDomainSupported() {
		return dynamicDomainSupported;
	}

	public void setDynamicDomainSupported(boolean dynamicDomainSupported) {
		this.dynamicDomainSupported = dynamicDomainSupported;
	}

	/**
	 * Public identifier, distinct from internalId: the schema requires it to be present and
	 * unique, and the provider never writes it in updates.
	 */
	@Override
	@Column(updatable = false, unique = true, nullable = false)
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	@Override
	@Column(updatable = false) @SuppressAudit
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	@Enumerated(EnumType.STRING)
	public DirectorySourceType getSource() {
		return this.source;
	}

	public void setSource(DirectorySourceType directorySourceType) {
		this.source = directorySourceType;
	}

	/**
	 * Returns null when the set is null or empty, or when the first config's UUID is null; which
	 * config counts as first depends on the Set's iteration order.
	 */
	@Transient
	//Note: Only the first LdapConfig attached to a directory is used
	public UUID getDirectoryConfigUuid() {
		if (!Objects.isNull(this.ldapDirectoryConfigs) && !this.ldapDirectoryConfigs.isEmpty()) {
			return this.ldapDirectoryConfigs.stream().findFirst().map(LdapDirectoryConfigImpl::getUuid).orElse(null);
		}
		return null;
	}

    /**
     * A boxed Boolean, so a null result means the setting was never given and is distinct from
     * false.
     */
    @Override
    public Boolean isPreProvisionedGroupsEnabled() {
        return preProvisionedGroupsEnabled;
    }

    public void setPreProvisionedGroupsEnabled(Boolean enabled) {
        this.preProvisionedGroupsEnabled = enabled;
    }

    /**
     * Transient, so a loaded directory has null here until some caller sets the list.
     */
    @Override
    @Transient
    public List<PreProvisionedGroups> getPreProvisionedGroups() {
        return preProvisionedGroups;
    }

    public void setPreProvisionedGroups(List<PreProvisionedGroups> ppGroups) {
        this.preProvisionedGroups = ppGroups;
    }

	/**
	 * Unboxes the Integer key and widens it to Long, so 101 becomes 101L; before an id is assigned
	 * the unboxing throws NullPointerException.
	 */
	@Transient @SuppressAudit @Override
	public Long getResourceInternalId() {
		return Long.valueOf(getInternalId());
	}
}
