/*
 * Stores and reads per-client records of when an OAuth2 client's primary secret is due to retire,
 * keyed by tenant and client id. Each repository call runs on the shared database executor and
 * comes back as a CompletableFuture, so no caller thread blocks. Most methods route failures
 * through the inherited convertAndThrow handler, but the delete by tenant and client id logs and
 * swallows them instead. Records made by the factory method are the entity type, which save and
 * delete cast back to.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.OAuth2ClientPrimarySecretAutoRetireDataService;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientPrimarySecretAutoRetireDB;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientPrimarySecretAutoRetireRepository;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientPrimarySecretAutoRetire;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Nonnull
@TraceSubsegment
public class OAuth2ClientPrimarySecretAutoRetireDataServiceImpl extends AbstractDataServiceImpl implements OAuth2ClientPrimarySecretAutoRetireDataService {

    /**
     * Database work is submitted here rather than to the common pool, so each repository call runs
     * on the dbOperationsExecutor bean.
     */
    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private OAuth2ClientPrimarySecretAutoRetireRepository oAuth2ClientPrimarySecretAutoRetireRepository;

    /**
     * Returns the entity class behind the model interface, so the object can later be cast back in
     * save and delete without failing.
     */
    @Override
    public OAuth2ClientPrimarySecretAutoRetire anOAuth2ClientPrimarySecretAutoRetire() {
        OAuth2ClientPrimarySecretAutoRetireDB oAuth2ClientPrimarySecretAutoRetireDB = new OAuth2ClientPrimarySecretAutoRetireDB();
        // The created date and a version of zero are set up front, so a fresh record has both
        // before its first save.
        oAuth2ClientPrimarySecretAutoRetireDB.withCreatedDate();
        oAuth2ClientPrimarySecretAutoRetireDB.setVersion(0L);
        return oAuth2ClientPrimarySecretAutoRetireDB;
    }

    @Override
    public CompletableFuture<Optional<OAuth2ClientPrimarySecretAutoRetire>> findByTenantIdAndClientId(String tenantId, String clientId) {
        log.info("tenantId : {}, clientId : {}", tenantId, clientId);
        // A null repository result, meaning no row matched, becomes Optional.empty through the
        // final ofNullable step.
        return supplyAsync(() -> oAuth2ClientPrimarySecretAutoRetireRepository.findByTenantIdAndClientId(tenantId, clientId),
                executor).exceptionally(this::convertAndThrow).thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Void> delete(OAuth2ClientPrimarySecretAutoRetire oAuth2ClientPrimarySecretAutoRetire) {
        log.info("deleting for tenantId : {}, clientId : {}", oAuth2ClientPrimarySecretAutoRetire.getTenantId(),
                oAuth2ClientPrimarySecretAutoRetire.getClientId());
        // The cast needs an object from anOAuth2ClientPrimarySecretAutoRetire or a lookup here;
        // any other implementation fails inside the task and completes the future exceptionally.
        return runAsync(() -> oAuth2ClientPrimarySecretAutoRetireRepository.delete((OAuth2ClientPrimarySecretAutoRetireDB) oAuth2ClientPrimarySecretAutoRetire),
                executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<OAuth2ClientPrimarySecretAutoRetire> saveOAuth2ClientPrimarySecretAutoRetire(OAuth2ClientPrimarySecretAutoRetire oAuth2ClientPrimarySecretAutoRetire) {
        log.info("Saving oAuth2ClientPrimarySecretAutoRetire : {}", oAuth2ClientPrimarySecretAutoRetire);
        // The modified date is stamped before the save, and the value passed on is the one the
        // repository returns, not the argument.
        return supplyAsync(() -> oAuth2ClientPrimarySecretAutoRetireRepository.save((OAuth2ClientPrimarySecretAutoRetireDB) oAuth2ClientPrimarySecretAutoRetire.withModifiedDate()),
                executor).exceptionally(this::convertAndThrow).thenApply(oAuth2ClientPrimarySecretAutoRetireDB -> {
            log.info("Successfully created oAuth2ClientPrimarySecretAutoRetireDB client :{}, tenant:{}", oAuth2ClientPrimarySecretAutoRetireDB.getClientId(),
                    oAuth2ClientPrimarySecretAutoRetireDB.getTenantId());
            return oAuth2ClientPrimarySecretAutoRetireDB;
        });
    }

    @Override
    public CompletableFuture<List<OAuth2ClientPrimarySecretAutoRetire>> getClientsWithExpiredSecrets(LocalDateTime expiration) {
        log.info("Fetching data for time less than : {}", expiration);
        // The derived LessThan query is strict: with an expiration of 10:00, a record retiring at
        // 09:59 is returned but one at exactly 10:00 is not.
        return supplyAsync(() -> oAuth2ClientPrimarySecretAutoRetireRepository.findByPrimarySecretAutoRetiresAtLessThan(expiration),
                executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteOAuth2ClientPrimarySecretAutoRetire(String tenantId, String clientId) {
        log.info("Deleting record with tenantId : {}, clientId : {}", tenantId, clientId);
        // Unlike the other methods, failures are not converted: the cleansed error message is
        // logged and the future completes normally with null, so callers cannot tell a failed
        // delete from a successful one.
        return runAsync(() -> oAuth2ClientPrimarySecretAutoRetireRepository.deleteByTenantIdAndClientId(tenantId, clientId),
                executor).exceptionally(ex -> {
            Throwable throwable = ExceptionUtils.cleanse(ex);
            log.warn("Failed to delete record with tenantId : {}, clientId : {}, ex : {}", tenantId, clientId, throwable.getLocalizedMessage());
            return null;
        });
    }
}
