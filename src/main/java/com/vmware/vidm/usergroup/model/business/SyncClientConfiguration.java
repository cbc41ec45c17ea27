/*
 * Holds a tenant's sync client settings: client id, optional default domain and directory ids, a
 * token-generation flag and an optional access-token expiry, plus internal id and version data.
 * fill merges the editable settings from another configuration into this one. copy builds a new
 * instance through EntityFactory and transfers every field, including identity, dates and version.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

public interface SyncClientConfiguration
        extends TenantEntity<SyncClientConfiguration>, Versioned<SyncClientConfiguration> {

    String getClientId();

    void setClientId(String clientId);

    @Nullable
    String getDefaultDomain();

    void setDefaultDomain(String defaultDomain);

    void setDirectoryIds(Set<UUID> directoryIds);

    @Nullable
    Set<UUID> getDirectoryIds();

    Integer getInternalId();

    void setInternalId(Integer internalId);

    boolean isGenerateToken();

    void setGenerateToken(boolean generateToken);

    @Nullable
    LocalDateTime getAccessTokenExpiry();

    void setAccessTokenExpiry(@Nullable LocalDateTime accessTokenExpiry);

    default SyncClientConfiguration withDefaultDomain(String defaultDomain) {
        setDefaultDomain(defaultDomain);
        return this;
    }

    default SyncClientConfiguration withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    default SyncClientConfiguration withDirectoryIds(Set<UUID> directoryIds) {
        setDirectoryIds(directoryIds);
        return this;
    }

    default SyncClientConfiguration withGenerateToken(boolean generateToken) {
        setGenerateToken(generateToken);
        return this;
    }

    default SyncClientConfiguration withAccessTokenExpiry(@Nullable LocalDateTime accessTokenExpiry) {
        setAccessTokenExpiry(accessTokenExpiry);
        return this;
    }

    /**
     * Copies only default domain, directory ids, token flag and expiry, nulls included. Client id,
     * internal id, tenant and version stay as they were on this instance, and the method returns
     * this.
     */
    default SyncClientConfiguration fill(SyncClientConfiguration from) {
        return withDefaultDomain(from.getDefaultDomain())
                .withDirectoryIds(from.getDirectoryIds())
                .withGenerateToken(from.isGenerateToken())
                .withAccessTokenExpiry(from.getAccessTokenExpiry());
    }

    /**
     * Values are read from this instance and set on a factory-created one. The result is a
     * separate object whose internal id, tenant, dates and version match the source.
     */
    default SyncClientConfiguration copy(EntityFactory entityFactory) {
        return entityFactory.createSyncClientConfiguration()
                .withInternalId(getInternalId())
                .withClientId(getClientId())
                .withTenantId(getTenantId())
                .withDirectoryIds(getDirectoryIds())
                .withDefaultDomain(getDefaultDomain())
                .withCreatedDate(getCreatedDate())
                .withLastModifiedDate(getLastModifiedDate())
                .withVersion(getVersion())
                .withGenerateToken(isGenerateToken())
                .withAccessTokenExpiry(getAccessTokenExpiry());
    }

    /**
     * Returns SyncClientConfiguration, which lets the chain in copy continue past it.
     */
    default SyncClientConfiguration withInternalId(Integer internalId) {
        setInternalId(internalId);
        return this;
    }
}
