/*
 * JPA entity holding one tenant's custom error row, exposed through the CustomError interface so
 * services work with it without seeing the persistence type. The columns are mapped on the
 * getters, so the persistence provider reads and writes each row through these accessors.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.vmware.vidm.federation.datastore.RdsDataStoreConstants;
import com.vmware.vidm.federation.datastore.model.CustomError;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * A tenant's custom error message with an optional link. The id is assigned by the caller, not
 * generated.
 */
@Entity
@Table(name = RdsDataStoreConstants.RDS_CUSTOM_ERROR_TABLE_NAME)
public class CustomErrorDb extends VersionedDb<CustomError> implements CustomError {

    private UUID id;
    private String tenantId;
    private String message;
    private String linkText;
    private String linkUrl;

    @Id
    @Column(name = "id", nullable = false)
    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Like the id, the tenant column is declared non-null; the message and both link columns may
     * be left null.
     */
    @Column(name = "tenantId", nullable = false)
    @Override
    public String getTenantId() {
        return this.tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Column(name = "message")
    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Column(name = "linkText")
    @Override
    public String getLinkText() {
        return this.linkText;
    }

    @Override
    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    @Column(name = "linkUrl")
    @Override
    public String getLinkUrl() {
        return this.linkUrl;
    }

    @Override
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
