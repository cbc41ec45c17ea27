/*
 * Persists a read-only status and its reason as one ACS_ReadOnlyInfo row, and the same object is
 * also read and written as JSON. Both enums are stored by name, so renaming a ReadOnlyStatus or
 * ReadOnlyReason constant makes rows holding the old name fail to load, while adding a constant is
 * harmless. The withStatus and withReason calls change this same instance and return it, so they
 * can be chained after the three-argument constructor or on a loaded entity.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;
import com.vmware.vidm.accesscontrol.model.ReadOnlyReason;
import com.vmware.vidm.accesscontrol.model.ReadOnlyStatus;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Auditable
@Entity
@Table(name = "ACS_ReadOnlyInfo")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadOnlyInfoDb implements ReadOnlyInfo {

    private Long id;
    private ReadOnlyStatus status;
    private ReadOnlyReason reason;

    public ReadOnlyInfoDb() {}

    public ReadOnlyInfoDb(Long id, ReadOnlyStatus status, ReadOnlyReason reason) {
        this.id = id;
        this.status = status;
        this.reason = reason;
    }

    @Id
    @JsonIgnore
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Enumerated(EnumType.STRING)
    @Override
    public ReadOnlyStatus getStatus() {
        return status;
    }

    public void setStatus(ReadOnlyStatus status) {
        this.status = status;
    }

    @Enumerated(EnumType.STRING)
    @Override
    public ReadOnlyReason getReason() {
        return reason;
    }

    public void setReason(ReadOnlyReason reason) {
        this.reason = reason;
    }

    public ReadOnlyInfoDb withStatus(ReadOnlyStatus status) {
        setStatus(status);
        return this;
    }

    public ReadOnlyInfoDb withReason(ReadOnlyReason reason) {
        setReason(reason);
        return this;
    }
}
