/*
 * Read-only JPA mapping over the OAuth2 client table that loads each client together with its role
 * assignments for search results. @Immutable makes Hibernate ignore changes to loaded instances,
 * so the setters only shape the in-memory copy. The roles relation is fetched eagerly and joined
 * on the uuid column. getRoleAssignments and setRoleAssignments convert between the entity list
 * and the RoleAssignment list that the model interface uses.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of an OAuth2 client row (ACS_OAuth2Client) together with its client role
 * assignments, used to search clients by their roles. The field names are the filter and sort keys
 * of that search.
 */
@Entity
@Immutable
@Table(name = "ACS_OAuth2Client")
public class OAuth2ClientRoleAssignmentAssignmentListDb implements OAuth2ClientRoleAssignmentList {

    private Integer id;
    private UUID uuid;
    private String clientId;
    private String clientType;
    private String displayName;
    private String description;
    private String tenantId;
    private LocalDateTime createdDate;
    private LocalDateTime modifiedDate;
    /**
     * Starts empty, so a fresh instance reports no roles rather than null. setRoles and
     * setRoleAssignments replace the list, and setRoles can put null here.
     */
    private List<ClientRoleAssignmentDb> roles = new ArrayList<>();

    @Id
    public Integer getId() {
        return id;
    }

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
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getClientType() {
        return clientType;
    }

    @Override
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Both date columns pass through JpaLocalDateTimeConverter when they are read.
     */
    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * The client's role assignments, joined on ACS_Client_Role.clientId = uuid.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "clientId", referencedColumnName = "uuid", insertable = false, updatable = false)
    public List<ClientRoleAssignmentDb> getRoles() {
        return roles;
    }

    public void setRoles(List<ClientRoleAssignmentDb> roles) {
        this.roles = roles;
    }

    /**
     * A copy of the roles viewed as the model type.
     */
    @Override
    @Transient
    public List<RoleAssignment> getRoleAssignments() {
        // A null list, which setRoles allows, yields an empty list. Otherwise a new list is
        // returned, so adding or removing entries in it leaves roles unchanged, though the element
        // objects themselves are shared.
        return roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    /**
     * Every element must be a ClientRoleAssignmentDb, or the cast throws ClassCastException.
     */
    @Override
    public void setRoleAssignments(List<RoleAssignment> roleAssignments) {
        // Null becomes an empty list. For example, two ClientRoleAssignmentDb inputs give a new
        // two-element list. The cast runs on each element before the assignment, so a single
        // foreign RoleAssignment fails the whole call and leaves roles untouched. toList() returns
        // an unmodifiable list, hence the copy into an ArrayList.
        this.roles = roleAssignments == null ? new ArrayList<>()
                : new ArrayList<>(roleAssignments.stream().map(ClientRoleAssignmentDb.class::cast).toList());
    }
}
