/*
 * Declares asynchronous storage for LDAP directory configurations, looked up by tenant and UUID or
 * by broker directory internal id. Retention-period calls chain by type: Integer provisioning
 * config ids resolve to UUIDs, and those UUID lists feed the period update and the period-filtered
 * read. A migration-status pair pages across configs with offset and limit and updates one config
 * by UUID.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import java.time.Period;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LdapDirectoryConfigDataService {
    CompletableFuture<Optional<LdapDirectoryConfig>> get(String tenant, UUID id);

    /**
     * Same parameters and result type as get; its name marks it as the variant that skips password
     * decryption.
     */
    CompletableFuture<Optional<LdapDirectoryConfig>> getWithoutPasswordDecrypt(String tenant, UUID id);

    CompletableFuture<LdapDirectoryConfig> save(LdapDirectoryConfig config);
    CompletableFuture<LdapDirectoryConfig> update(LdapDirectoryConfig config);

    CompletableFuture<List<LdapDirectoryConfig>> getAll(String tenant);
    CompletableFuture<Void> delete(LdapDirectoryConfig config);

    /**
     * Looks a config up by the Integer broker directory id rather than by its UUID.
     */
    CompletableFuture<Optional<LdapDirectoryConfig>> getByBrokerDirectoryInternalIdAndTenantId(Integer brokerDirectoryInternalId, String tenantId);

    CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged(String tenantId,
                                                                             UUID directoryUuid);
    /**
     * Turns Integer provisioning config ids into a list of config UUIDs, the input type the next
     * two methods take.
     */
    CompletableFuture<List<UUID>> getDirectoryConfigIdsWhenProvisioningChanged(String tenantId,
                                                                                              List<Integer> directoryProvisioningConfigIds);
    /**
     * Sets the new period on the listed config UUIDs and returns an Integer.
     */
    CompletableFuture<Integer> updateRetentionPeriodForDirConfigIds(String tenantId,
                                                                      List<UUID> directoryConfigIds,
                                                                    Period newProvisioningPeriod);
    /**
     * Filters by the old period, the counterpart to the new period passed to
     * updateRetentionPeriodForDirConfigIds.
     */
    CompletableFuture<List<LdapDirectoryConfig>> getByTenantIdAndUuidInAndRetentionPeriod(String tenantId,
                                                                                          List<UUID> directoryConfigIds,
                                                                                          Period oldProvisioningPeriod);

    /**
     * Takes no tenant argument, and pages with raw offset and limit.
     */
    CompletableFuture<List<LdapDirectoryConfig>> getAllByMigrationStatusNotNull(int offset, int limit);

    /**
     * Addresses one config by UUID alone, without a tenant.
     */
    CompletableFuture<Void> updateMigrationStatus(UUID directoryConfigId,
                                                  DirectoryConfigMigrationStatus migrationStatus);
}
