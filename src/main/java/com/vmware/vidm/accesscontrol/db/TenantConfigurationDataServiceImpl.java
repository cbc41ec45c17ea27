/*
 * Reads and saves a tenant's configuration on the shared database executor and hands out
 * entity-backed defaults for each configuration section. The section factories return new Db
 * entities with enabled set to FALSE plus preset numeric values, so new sections start switched
 * off. The get and update methods wrap the tenant configuration repository in CompletableFutures
 * whose failures go through the inherited convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.lang.Boolean.FALSE;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.TenantConfigurationDataService;
import com.vmware.vidm.accesscontrol.db.entity.AllUsersGroupDb;
import com.vmware.vidm.accesscontrol.db.entity.DeactivateJitUserDb;
import com.vmware.vidm.accesscontrol.db.entity.MaxTokenTtlDb;
import com.vmware.vidm.accesscontrol.db.entity.SigningKeyRotationDb;
import com.vmware.vidm.accesscontrol.db.entity.TenantConfigurationDb;
import com.vmware.vidm.accesscontrol.db.entity.TokenRetentionDb;
import com.vmware.vidm.accesscontrol.db.repository.TenantConfigurationRepository;
import com.vmware.vidm.accesscontrol.model.AllUsersGroup;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class TenantConfigurationDataServiceImpl extends AbstractDataServiceImpl implements TenantConfigurationDataService {

    @Autowired
    private TenantConfigurationRepository tenantConfigurationRepository;

    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Returns the entity class, so update can later cast it to TenantConfigurationDb. A
     * configuration of any other class fails that cast.
     */
    @Override
    public TenantConfiguration aTenantConfiguration() {
        return new TenantConfigurationDb();
    }

    /**
     * Each section factory builds a new entity per call, switched off with FALSE. The numeric
     * presets are stored exactly as written, with no conversion here.
     */
    @Override
    public DeactivateJitUser aDeactivateJitUser() {
        return new DeactivateJitUserDb()
                .withEnabled(FALSE)
                .withDormancyInterval(43200);
    }

    @Override
    public SigningKeyRotation aSigningKeyRotation() {
        return new SigningKeyRotationDb()
                .withEnabled(FALSE)
                .withRotationInterval(259200);
    }

    @Override
    public TokenRetention aTokenRetention() {
        return new TokenRetentionDb()
                .withEnabled(FALSE)
                .withRetentionInterval(43200);
    }

    @Override
    public MaxTokenTtl aMaxTokenTtl() {
        // This factory presets two separate limits: one for access tokens and one for API tokens.
        return new MaxTokenTtlDb()
                .withEnabled(FALSE)
                .withMaxAccessTokenTtl(60)
                .withMaxApiTokenTtl(259200);
    }

    @Override
    public AllUsersGroup aAllUsersGroup() {
        // Only the enabled flag is preset for this section.
        return new AllUsersGroupDb()
                .withEnabled(FALSE);
    }

    @Override
    public CompletableFuture<Optional<TenantConfiguration>> get(final String tenantId) {
        // A null from findByTenantId becomes Optional.empty. The wrap follows exceptionally, so a
        // failed query is not turned into an empty result.
        return supplyAsync(() -> tenantConfigurationRepository.findByTenantId(tenantId), executor)
                           .exceptionally(this::convertAndThrow)
                           .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<TenantConfiguration> update(final TenantConfiguration tenantConfiguration) {
        // The cast runs inside the supplier, so a non-entity configuration fails the future with
        // ClassCastException, which then reaches convertAndThrow. The identity step only retypes
        // the saved entity.
        return supplyAsync(() -> tenantConfigurationRepository.save((TenantConfigurationDb) tenantConfiguration), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.<TenantConfiguration>identity());
    }

}
