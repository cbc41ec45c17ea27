/*
 * Maps one row of the quoted UGS_LDAP_SyncExecutionUser table: a user name and the operation
 * applied to it, tied to a sync execution by a plain integer id. It has the same shape as the
 * group entity without the count, uses property access through its annotated getters, and draws
 * ids from its own sequence starting at 101 in blocks of 51.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "\"UGS_LDAP_SyncExecutionUser\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_SyncExecutionUser_id_seq\"",
                   initialValue = 101, allocationSize = 51)
public class LdapSyncExecutionUserDb implements LdapSyncExecutionUser {

    private Integer internalId;
    private Integer syncExecutionId;
    private LdapSyncExecutionOperation operation;
    private String name;

    //Hibernate requirement: default constructors
    public LdapSyncExecutionUserDb() {

    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(name = "id", nullable = false, updatable = false)
    @SuppressAudit
    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer id) {
        this.internalId = id;
    }

    /**
     * No association is mapped, so this integer is the only link to the execution row; the setter
     * is declared by LdapSyncExecutionUser.
     */
    public Integer getSyncExecutionId() {
        return syncExecutionId;
    }

    @Override
    public void setSyncExecutionId(Integer syncExecutionId) {
        this.syncExecutionId = syncExecutionId;
    }

    public LdapSyncExecutionOperation getOperation() {
        return operation;
    }

    public void setOperation(LdapSyncExecutionOperation operation) {
        this.operation = operation;
    }

    /**
     * A nullable String stored as given, with no check on its content.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
