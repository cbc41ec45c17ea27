/*
 * Maps a user to the quoted UGS_User table through getter annotations; the class extends
 * VersionedDb and is marked @Auditable. Stored columns include the UUID id, directory internal id,
 * external id, tenant, username, domain, display name, provisioning status, last login time and
 * acct. Directory UUID, attributes, memberships and the resource id are transient and exist only
 * in memory. Role assignments are a lazy inverse one-to-many that a named entity graph can fetch
 * together with the user. copy passes the whole object to ObjectCopyUtil.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.accesscontrol.db.entity.UserRoleAssignmentDb;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.utils.ObjectCopyUtil;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@Auditable
@Table(name = "\"UGS_User\"")
@Entity
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_User_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101)
@NamedEntityGraphs({
    // Queries that use this graph load the roles together with the user. The withoutRoles graph
    // names no nodes, so roles stay lazy.
    @NamedEntityGraph(name = "UserDb.withRoles",
            attributeNodes = @NamedAttributeNode("roles")),
    @NamedEntityGraph(name = "UserDb.withoutRoles")
})
public class UserDb extends VersionedDb<User> implements User {

    /**
     * Internal unique identifier
     */
    private Long internalId;
    /**
     * Unique identification
     */
    private UUID userId;

    private Integer directoryInternalId;

    private UUID directoryId;

    private String externalId;

    private String tenantId;

    /**
     * The user's domain
     */
    private String domain = "";
    /**
     * The user's user name
     */
    private String username;
    /**
     * The user's display name
     */
    private String displayName;
    private List<UserAttribute> attributes;

    /**
     * Direct user group memberships
     */
    private Optional<List<GroupMembership>> memberships = Optional.empty();

    private ProvisioningStatus provisioningStatus;

    // Primitive, so it defaults to false, and a null column value cannot be loaded into it.
    private boolean domainDefaulted;
    private List<UserRoleAssignmentDb> roles = new ArrayList<>();

    // This is the inverse side, owned by UserRoleAssignmentDb.user, so editing this list alone
    // writes nothing. Because it loads lazily, reading it after the session closes can fail.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    @SuppressAudit
    public List<UserRoleAssignmentDb> getRoles() {
        return roles;
    }

    public void setRoles(List<UserRoleAssignmentDb> roles) {
        this.roles = roles;
    }

    @Override
    @Id
    @Column(updatable = false)
    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getInternalId() {
        return internalId;
    }

    @Column(name = "lastLoginTime")
    public Timestamp getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Timestamp lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * The user's last login time
     */
    private Timestamp lastLoginTime;

    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

    // Property directoryInternalId maps to column directoryId, which holds the integer internal
    // id. The UUID from getDirectoryId is transient and never stored. The value is fixed at
    // insert.
    @Column(name = "directoryId", updatable = false)
    @SuppressAudit
    public Integer getDirectoryInternalId() {
        return directoryInternalId;
    }

    public void setDirectoryInternalId(Integer directoryInternalId) {
        this.directoryInternalId = directoryInternalId;
    }

    // Never null after loading, because property access sets it through setDomain, which turns a
    // null column into an empty string.
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain
     *            the domain to set; null becomes empty, otherwise trimmed
     */
    public void setDomain(String domain) {
        // Example: " sales " becomes "sales", and null becomes "".
        this.domain = asNotNullOrElseEmpty(domain);
    }

    public String getUsername() {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName
     *            the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    @Transient
    @Nullable
    public List<UserAttribute> getAttributes() {
        return attributes;
    }

    /**
     * @param attributes
     *            the attributes
     */
    public void setAttributes(List<UserAttribute> attributes) {
        this.attributes = attributes;
    }

    @Transient
    @SuppressAudit
    public UUID getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(final UUID directoryId) {
        this.directoryId = directoryId;
    }

    // The public UUID lives in field userId but maps to column id, which must be present and
    // unique.
    @Column(name = "id", unique = true, nullable = false)
    @SuppressAudit
    public UUID getId() {
        return userId;
    }

    public void setId(UUID id) {
        this.userId = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    @Override
    @SuppressAudit
    @Column(updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Transient
    @SuppressAudit
    public Optional<List<GroupMembership>> getMemberships() {
        return memberships;
    }

    /**
     * @param memberships
     *            the memberships to set
     */
    public void setMemberships(List<GroupMembership> memberships) {
        // Wraps null as Optional.empty, so getMemberships never returns null. An empty Optional is
        // distinct from an Optional of an empty list.
        this.memberships = Optional.ofNullable(memberships);
    }

    // Stored by constant name, so renaming a ProvisioningStatus constant breaks loading of
    // existing rows.
    @Enumerated(EnumType.STRING)
    public ProvisioningStatus getProvisioningStatus() {
        return this.provisioningStatus;
    }

    /**
     * @param provisioningStatus
     *            the provisioningStatus to set
     */
    public void setProvisioningStatus(ProvisioningStatus provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
    }

    public boolean isDomainDefaulted() {
        return domainDefaulted;
    }

    /**
     * @param domainDefaulted the domainDefaulted to set
     */
    public void setDomainDefaulted(boolean domainDefaulted) {
        this.domainDefaulted = domainDefaulted;
    }

    // Delegates entirely to ObjectCopyUtil.copyUser, which decides how deep the copy goes.
    public User copy() {
        return ObjectCopyUtil.copyUser(this);
    }

    private String asNotNullOrElseEmpty(String value) {
        return Optional.ofNullable(value).map(String::trim).orElse("");
    }

    // Transient, so the internal id is not mapped to a second column; it only exposes the same
    // value under another name.
    @Transient
    @SuppressAudit
    public Long getResourceInternalId() {
        return getInternalId();
    }

    /**
     * @param value
     *            the acct name to set
     */
    public void setAcct(String value) { this.acct = value; }


    /**
     * @return the acct name
     */
    public String getAcct() { return acct; }

   // Has no annotation, so property access maps getAcct to a column named acct by default.
   private String acct;
}
