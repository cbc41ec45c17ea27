/*
 * Maps one row of the quoted UGS_LDAP_SyncExecutionGroup table: a group name, the operation
 * applied to it and a count, tied to a sync execution by a plain integer id. Mapping uses property
 * access through the annotated getters, and ids come from the class's own sequence starting at 101
 * in blocks of 51.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroup;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "\"UGS_LDAP_SyncExecutionGroup\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_SyncExecutionGroup_id_seq\"",
                   initialValue = 101, allocationSize = 51)
public class LdapSyncExecutionGroupDb implements LdapSyncExecutionGroup {

    private Integer internalId;
    private Integer syncExecutionId;
    private LdapSyncExecutionOperation operation;
    private String name;
    private Integer count;

    //Hibernate requirement: default constructors
    public LdapSyncExecutionGroupDb() {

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
     * A plain integer column with no mapped association, so setting this id is the only link to
     * the execution row; the setter is declared by LdapSyncExecutionGroup.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A nullable Integer stored as given; nothing here keeps it non-negative.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
