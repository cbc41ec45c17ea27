/*
 * Role assignment made to an OAuth2 client. It is stored in ACS_Client_Role, and its ids come from
 * ACS_Client_Role_id_seq through the "idgen" generator that the base class names. clientId is the
 * written column, and client is a read-only join to the client's uuid. Resource groups load
 * eagerly through ACS_Client_Role_Assignment_Resource_Group, which is keyed by this assignment's
 * id.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@Auditable
@Entity
@Table(name = "ACS_Client_Role")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_Client_Role_id_seq")
public class ClientRoleAssignmentDb extends BaseRoleAssignment {

    /**
     * This column is what links to the client. Set it, not client, to change the link.
     */
    private UUID clientId;
    private OAuth2ClientDb client;

    public UUID getClientId() {
        return clientId;
    }

    public void setClientId(final UUID clientId) {
        this.clientId = clientId;
    }

    /**
     * Read-only and excluded from audit. A client set here is not persisted; only clientId is.
     */
    @ManyToOne
    @JoinColumn(name = "clientId", referencedColumnName = "uuid", insertable = false, updatable = false)
    @SuppressAudit
    public OAuth2ClientDb getClient() {
        return client;
    }

    public void setClient(OAuth2ClientDb client) {
        this.client = client;
    }

    /**
     * This override replaces the base class's Transient mapping with a join table. It loads
     * eagerly, so every fetched assignment brings its groups along.
     */
    @Override
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "ACS_Client_Role_Assignment_Resource_Group",
            joinColumns = @JoinColumn(name = "assignmentId", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "resourceId", referencedColumnName = "id")
    )
    public Set<ResourceGroupDb> getResourceGroups() {
        return super.getResourceGroups();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        // Base fields must match first. Then the client id and the loaded client are compared.
        if (!super.equals(o)) {
            return false;
        }
        final ClientRoleAssignmentDb that = (ClientRoleAssignmentDb) o;
        return Objects.equals(clientId, that.clientId) && Objects.equals(client, that.client);
    }

    @Override
    public int hashCode() {
        // Folds the base hash into the client fields, so it stays consistent with equals.
        return Objects.hash(super.hashCode(), clientId, client);
    }
}
