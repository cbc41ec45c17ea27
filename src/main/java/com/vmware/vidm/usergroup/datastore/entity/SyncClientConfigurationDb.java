/*
 * Stores one sync client's settings per tenant: its client id, default domain, a set of directory
 * UUIDs, a token-generation flag and an optional access-token expiry. It extends VersionedDb and
 * is marked @Auditable. Its getters marked @SuppressAudit (internal id and tenant) are set apart
 * from the audited properties. The mapping comes from the getter annotations, with ids drawn from
 * the idgen sequence.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.converters.StringSetConverter;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

@Auditable
@Entity
@Table(name = "\"UGS_SyncClientConfiguration\"")
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_SyncClientConfiguration_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101)
public class SyncClientConfigurationDb extends VersionedDb<SyncClientConfiguration> implements SyncClientConfiguration {

    private Integer internalId;
    private String tenantId;
    private String clientId;
    private String defaultDomain;
    private Set<UUID> directoryIds;

    /**
     * Primitive, so it defaults to false on a new instance. A null in the column cannot be loaded
     * into it.
     */
    private boolean generateToken;

    private LocalDateTime accessTokenExpiry;

    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    @SuppressAudit
    public Integer getInternalId() {
        return this.internalId;
    }

    public void setInternalId(final Integer internalId) {
        this.internalId = internalId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public void setDirectoryIds(Set<UUID> directoryIds) {
        this.directoryIds = directoryIds;
    }

    /**
     * The whole set goes through StringSetConverter into one column, so individual directory ids
     * are not separate rows. What a null set turns into is decided by the converter.
     */
    @Convert(converter = StringSetConverter.class)
    public Set<UUID> getDirectoryIds() {
        return directoryIds;
    }

    @SuppressAudit
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isGenerateToken() {
        return generateToken;
    }

    public void setGenerateToken(boolean generateToken) {
        this.generateToken = generateToken;
    }

    @Nullable
    public LocalDateTime getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    public void setAccessTokenExpiry(LocalDateTime accessTokenExpiry) {
        this.accessTokenExpiry = accessTokenExpiry;
    }
}
