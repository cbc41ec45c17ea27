/*
 * Auditable JPA entity for one UGS_Group row, versioned through VersionedDb and exposed as the
 * Group interface. Stored columns include a sequence-generated Long key, a public UUID in column
 * id, the owning directory's internal key, the domain, name, type and provisioning status.
 * Attributes, members and the directory UUID are transient and must be filled in memory. Role
 * assignments come through a lazy one-to-many owned by GroupRoleAssignmentDb.group, and two named
 * entity graphs decide whether a query loads them with the group. copy hands the whole object to
 * ObjectCopyUtil.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.utils.ObjectCopyUtil;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.model.business.GroupType;
import com.vmware.vidm.usergroup.model.business.GroupTypeConverter;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * GroupDb.withRoles fetches the lazy roles list in the same query; GroupDb.withoutRoles names no
 * nodes, so roles stay lazy.
 */
@Auditable
@Table(name = "\"UGS_Group\"")
@Entity
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_Group_internalId_seq\"", allocationSize = 51, initialValue = 101)
@NamedEntityGraphs(value = {
        @NamedEntityGraph(name = "GroupDb.withRoles",
                          attributeNodes = {
                                  @NamedAttributeNode("roles")
                          }),
        @NamedEntityGraph(name = "GroupDb.withoutRoles"),
})
public class GroupDb extends VersionedDb<Group> implements Group {

	private Long internalId;
	private UUID groupId;
	private Integer directoryInternalId;
	private UUID directoryId;
	// Starts as "" and setDomain turns null into "", so with property access a group loaded from a
	// null column still has an empty domain and not null.
	private String domain = "";
	private String name;
	private String description;
	private String externalId;
	private String tenantId;
	private List<GroupAttribute> attributes;
	// Optional.empty means no list was set, while Optional.of an empty list means a group known to
	// have no members; setMembers(null) goes back to empty.
	private Optional<List<GroupMember>> members = Optional.empty();
	private boolean domainDefaulted;
	private GroupType type;
	private Boolean active;
	private ProvisioningStatus provisioningStatus;
	// Starts as an empty list so a new group has non-null roles before it is ever persisted.
	private List<GroupRoleAssignmentDb> roles = new ArrayList<>();
	private String acct;

	// Loaded only on first access unless the query uses the GroupDb.withRoles graph; excluded from
	// audit.
	@OneToMany(mappedBy = "group", fetch = FetchType.LAZY)
	@SuppressAudit
	public List<GroupRoleAssignmentDb> getRoles() {
		return roles;
	}

	public void setRoles(List<GroupRoleAssignmentDb> roles) {
		this.roles = roles;
	}

	@Override
	@Id @Column(updatable = false) @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL) @SuppressAudit
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
	public Long getInternalId() {
		return internalId;
	}
	
	// A boxed Boolean, so null means the flag was never set and is distinct from false.
	public Boolean getActive(){
		return this.active;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}


	public void setInternalId(Long value) {
		internalId = value;
	}

	// The directoryId column holds the directory's Integer internal key; the UUID directoryId
	// property is a separate transient value.
	@Column(name = "directoryId", updatable = false)
	public Integer getDirectoryInternalId() {
		return directoryInternalId;
	}

	public void setDirectoryInternalId(Integer directoryInternalId) {
		this.directoryInternalId = directoryInternalId;
	}

	public String getDomain() {
		return domain;
	}

	// Trims as well as replacing null: " corp.local " becomes "corp.local".
	public void setDomain(String value) {
		domain = this.asNotNullOrElseEmpty(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	@Transient
	@Nullable
	@Override
	public List<GroupAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<GroupAttribute> attributes) {
		this.attributes = attributes;
	}

	// Transient, so it is null after a load until a caller sets it, typically from the directory
	// matching directoryInternalId.
	@Transient @SuppressAudit
	public UUID getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(UUID directoryId) {
		this.directoryId = directoryId;
	}

	// The groupId field is stored in the id column, which is unique and required and separate from
	// the internalId primary key.
	@Column(name = "id", unique = true, nullable = false) @SuppressAudit
	public UUID getId() {
		return groupId;
	}

	public void setId(UUID id) {
		this.groupId = id;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String value) {
		externalId = value;
	}

	@Override
	@Column(updatable = false) @SuppressAudit
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String value) {
		this.tenantId = value;
	}

	@Transient
	public Optional<List<GroupMember>> getMembers() {
		return members;
	}

	public void setMembers(List<GroupMember> members) {
		this.members = Optional.ofNullable(members);
	}

	// GroupTypeConverter decides the stored form of the type column.
	@Column(name = "type")
	@Convert(converter = GroupTypeConverter.class)
	public GroupType getType() {
		return this.type;
	}

	public void setType(GroupType type) {
		this.type = type;
	}

	// Stored by enum constant name, so renaming a ProvisioningStatus constant breaks rows already
	// saved.
	@Enumerated(EnumType.STRING)
	public ProvisioningStatus getProvisioningStatus() { return provisioningStatus; }

	public void setProvisioningStatus(ProvisioningStatus provisioningStatus) {
		this.provisioningStatus = provisioningStatus;
	}

	// Delegates entirely to ObjectCopyUtil.copyGroup, which decides which fields are carried over.
	public Group copy(){
		return ObjectCopyUtil.copyGroup(this);
	}

	public boolean isDomainDefaulted() {
		return domainDefaulted; 
	}
	
	public void setDomainDefaulted(boolean defaulted){
		this.domainDefaulted = defaulted; 
	}
	
	// Example: null gives "", "  sales " gives "sales", and "   " gives "".
	private String asNotNullOrElseEmpty(String value){
		return Optional.ofNullable(value).map(String::trim).orElse("");
	}

	// Returns the Long key as is, so it is null before persistence and, unlike DirectoryDb, never
	// throws.
	@Transient @SuppressAudit @Override
	public Long getResourceInternalId() {
		return getInternalId();
	}

	public String getAcct() {
		return acct;
	}

	public void setAcct(String acct) {
		this.acct = acct;
	}
}
