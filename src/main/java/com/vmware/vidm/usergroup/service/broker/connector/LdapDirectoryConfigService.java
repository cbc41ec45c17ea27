/*
 * Declares the asynchronous contract for tenant-scoped LDAP directory configurations: creating,
 * updating, deleting and reading them, linking them to broker directories, resolving one from
 * candidates and credentials, and handling directory-switch provisioning and retention periods.
 * Every method except the connectivity check returns a CompletableFuture, so callers compose
 * results instead of blocking.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigExtendedData;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateResponse;
import com.vmware.vidm.usergroup.model.business.Directory;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

public interface LdapDirectoryConfigService {
    /**
     * The validate flag here is a boxed Boolean, unlike the primitive in update, so callers may
     * pass null.
     */
    CompletableFuture<LdapDirectoryConfig> create(@Valid LdapDirectoryConfig directoryConfig,
                                                  LdapDirectorySyncProfileResult syncProfileConfig,
                                                  Boolean validate);
    CompletableFuture<Void> delete(@Valid LdapDirectoryConfig directoryConfig);
    /**
     * The Optional lets the future complete normally when no config matches.
     */
    CompletableFuture<Optional<LdapDirectoryConfig>> get(final String tenantId, final UUID uuid);
    CompletableFuture<Optional<LdapDirectoryConfig>> getWithoutPasswordDecrypt(final String tenantId, final UUID uuid);
    CompletableFuture<List<LdapDirectoryConfig>> getAll(String tenantId);
    CompletableFuture<List<LdapDirectoryConfigExtendedData>> getAllExtended(String tenantId);
    CompletableFuture<LdapDirectoryConfig> update(@Valid LdapDirectoryConfig directoryConfig,
                                                  LdapDirectorySyncProfileResult syncProfileConfig,
                                                  boolean validate);

    CompletableFuture<UUID> getBrokerDirectoryUuidFromInternalId(
            String tenantId, LdapDirectoryConfig ldapDirectoryConfig);

    CompletableFuture<UUID> getBrokerDirectoryUuid(final String tenantId, final UUID uuid);


    /**
     * Arguments run broker directory UUID first, then tenant id, the reverse of the tenant-first
     * methods around it, and the result is not wrapped in Optional.
     */
    CompletableFuture<LdapDirectoryConfig> getByBrokerDirectoryIdAndTenantId(final UUID brokerDirectoryId, final String tenantId);

    /**
     * Takes candidate configs, credentials and an identity provider id, and yields one config
     * paired with an optional string.
     */
    CompletableFuture<Pair<LdapDirectoryConfig, Optional<String>>> resolveLdapDirectoryConfig(
            List<LdapDirectoryConfig> ldapDirectoryConfigs, ActiveDirectoryCredentials credentials, String identityProviderId);

    /**
     * Returns a plain boolean rather than a future, so callers wait for its answer.
     */
    boolean checkConnectivityToActiveDirectory(IdentityProvider identityProvider);

    CompletableFuture<DirectorySwitchProvisioningResultTO> getProvisioningResult(String tenantId,
                                                                                     LdapDirectoryConfig ldapDirectoryConfig);

    CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged(String tenantId,
                                                                                                   UUID directoryConfigId);

    CompletableFuture<RetentionPeriodBulkUpdateResponse> updateRetentionPeriod(
            String tenantId, RetentionPeriodBulkUpdateRequest request);

    /**
     * Takes no tenant or id, so its parameters scope it to no single tenant.
     */
    CompletableFuture<Void> processExpiredDirectorySwitchProvisioning();

    CompletableFuture<Directory> getBrokerDirectoryFromInternalId(String tenantId, LdapDirectoryConfig ldapDirectoryConfig);
}
