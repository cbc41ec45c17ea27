/*
 * Read queries for sync client configurations, keyed by an integer id and looked up by tenant and
 * client id.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface SyncClientConfigurationReadOnlyRepository extends ReadOnlyRepository<SyncClientConfigurationDb, Integer> {
    List<SyncClientConfigurationDb> findByTenantId(String tenantId);

    /**
     * Returns an empty Optional when the tenant has no configuration for that client id.
     */
    Optional<SyncClientConfigurationDb> findByTenantIdAndClientId(String tenantId, String clientId);

    /**
     * Returns configurations whose access token expires strictly after the given time, oldest
     * created first.
     */
    Page<SyncClientConfigurationDb> findAllByAccessTokenExpiryIsAfterOrderByCreatedDateAsc(LocalDateTime accessTokenExpiry, Pageable pageable);
}
