/*
 * Maps one row of the quoted UGS_LDAP_SyncExecutionGroupNameOnlyDn table, holding only a name and
 * the integer id of a sync execution, with no operation or count unlike the group entity.
 * Annotations on the getters give JPA property access, and the class's sequence starts ids at 101
 * in blocks of 51.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroupNameOnlyDn;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "\"UGS_LDAP_SyncExecutionGroupNameOnlyDn\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_SyncExecutionGroupNameOnlyDn_id_seq\"",
        initialValue = 101, allocationSize = 51)

public class LdapSyncExecutionGroupNameOnlyDnDb implements LdapSyncExecutionGroupNameOnlyDn {
    private Integer internalId;
    private Integer syncExecutionId;
    private String name;

    //Hibernate requires a default constructor
    public LdapSyncExecutionGroupNameOnlyDnDb() {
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
     * A plain integer column with no mapped association; the setter below is declared by the
     * LdapSyncExecutionGroupNameOnlyDn interface.
     */
    public Integer getSyncExecutionId() {
        return syncExecutionId;
    }

    @Override
    public void setSyncExecutionId(Integer syncExecutionId) {
        this.syncExecutionId = syncExecutionId;
    }

    /**
     * Stored exactly as given, with no length or format check.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
