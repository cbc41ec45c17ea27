/*
 * Persists the encrypted secret of an OAuth2 client per tenant and client id, with create, lookup,
 * update-if-present and delete-if-present. Each database call runs on the shared database executor
 * and returns a CompletableFuture. The conditional update and delete first call the lookup method
 * and then do their write as a second task on the same executor. Values passed in must be the
 * entity class made by the factory method, or the type check rejects them.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.OAuth2EncryptedClientSecretDataService;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2EncryptedClientSecretDb;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2EncryptedClientSecretRepository;
import com.vmware.vidm.accesscontrol.model.OAuth2EncryptedClientSecret;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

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
public class OAuth2EncryptedClientSecretDataServiceImpl extends AbstractDataServiceImpl implements OAuth2EncryptedClientSecretDataService {
    /**
     * The field name drops the word Encrypted, but it holds the encrypted-secret repository.
     */
    @Autowired
    private OAuth2EncryptedClientSecretRepository oAuth2ClientSecretRepository;

    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Override
    public OAuth2EncryptedClientSecret anOAuth2EncryptedClientSecret() {
        return new OAuth2EncryptedClientSecretDb();
    }

    @Override
    public CompletableFuture<OAuth2EncryptedClientSecret> createOAuth2ClientSecret(OAuth2EncryptedClientSecret oAuth2ClientSecret) {

        log.debug("Trying to create OAuth2EncryptedClientSecret with id:{} and tenantId:{}", oAuth2ClientSecret.getClientId(),
                oAuth2ClientSecret.getTenantId());

        // The created date is set on the caller's object before the type check and save, so a
        // rejected argument is still stamped.
        return supplyAsync(() -> oAuth2ClientSecretRepository.save(asOAuth2EncryptedClientSecretDb(oAuth2ClientSecret.withCreatedDate())),
                executor).exceptionally(this::convertAndThrow).thenApply(encryptedClientSecret -> {
            log.debug("Successfully created OAuth2EncryptedClientSecret:{}, tenant:{}", oAuth2ClientSecret.getClientId(), oAuth2ClientSecret.getTenantId());
            return encryptedClientSecret;
        });
    }

    @Override
    public CompletableFuture<Optional<OAuth2EncryptedClientSecret>> updateOAuth2ClientSecretIfPresent(OAuth2EncryptedClientSecret oAuth2ClientSecret) {
        // This takes two round trips, a lookup and then a save. A missing record is not inserted:
        // the task returns null, which ends as Optional.empty.
        return getOAuth2ClientSecretByClientId(oAuth2ClientSecret.getTenantId(), oAuth2ClientSecret.getClientId()).thenApplyAsync(secretFetched -> {
            if (secretFetched.isPresent()) {
                log.info("OAuth2EncryptedClientSecret is already present. Updating client secret.");
                // The caller's object is saved with a fresh modified date, not the fetched record,
                // so its fields replace what was stored.
                return oAuth2ClientSecretRepository.save(asOAuth2EncryptedClientSecretDb(oAuth2ClientSecret.withModifiedDate()));
            } else {
                log.info("OAuth2EncryptedClientSecret not already present. Could be pre-data dump stage. ClientId {}, tenantId {}",
                        oAuth2ClientSecret.getClientId(), oAuth2ClientSecret.getTenantId());
                return null;
            }
        }, executor).exceptionally(this::convertAndThrow).thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<OAuth2EncryptedClientSecret>> getOAuth2ClientSecretByClientId(String tenantId, String clientId) {
        // The lookup shared by the update and delete methods below. A null result from the
        // repository means no match and is mapped to an empty Optional.
        return supplyAsync(() -> oAuth2ClientSecretRepository.findByTenantIdAndClientId(tenantId, clientId), executor).exceptionally(this::convertAndThrow).thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Void> deleteOAuth2ClientSecretIfPresent(OAuth2EncryptedClientSecret oAuth2ClientSecret) {
        // The delete acts on the fetched entity, not the argument. When nothing is stored the call
        // does nothing and logs only at trace level.
        return getOAuth2ClientSecretByClientId(oAuth2ClientSecret.getTenantId(), oAuth2ClientSecret.getClientId()).thenAcceptAsync(secretFetched -> {
            if (secretFetched.isPresent()) {
                oAuth2ClientSecretRepository.delete((OAuth2EncryptedClientSecretDb) secretFetched.get());
            } else {
                log.trace("OAuth2EncryptedClientSecret not already present. Could be pre-data dump stage. ClientId {}, tenantId {}",
                        oAuth2ClientSecret.getClientId(), oAuth2ClientSecret.getTenantId());
            }
        }, executor).exceptionally(this::convertAndThrow);
    }

    /**
     * Turns the model interface back into the entity the repository accepts. Any other
     * implementation fails with IllegalArgumentException naming its class, inside the async task
     * that called it.
     */
    private OAuth2EncryptedClientSecretDb asOAuth2EncryptedClientSecretDb(Object obj) {
        if (!(obj instanceof OAuth2EncryptedClientSecretDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }

        return (OAuth2EncryptedClientSecretDb) obj;
    }
}
