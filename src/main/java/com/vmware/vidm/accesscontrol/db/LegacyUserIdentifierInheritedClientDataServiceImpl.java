/*
 * Creates and looks up records that tie a tenant and a client to a legacy user identifier, backed
 * by LegacyUserIdentifierInheritedClientRepository. Creation builds the record through the
 * aLegacyUserIdentifierInheritedClient factory, so the later cast to the Db entity holds. It then
 * stamps a creation date and saves the record in a second async stage. Lookups wrap a possibly
 * null repository result in an Optional. All work runs on the dbOperationsExecutor, and failures
 * go through the inherited convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.LegacyUserIdentifierInheritedClientDataService;
import com.vmware.vidm.accesscontrol.db.entity.LegacyUserIdentifierInheritedClientDb;
import com.vmware.vidm.accesscontrol.db.repository.LegacyUserIdentifierInheritedClientRepository;
import com.vmware.vidm.accesscontrol.model.LegacyUserIdentifierInheritedClient;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Nonnull
@TraceSubsegment
public class LegacyUserIdentifierInheritedClientDataServiceImpl
        extends AbstractDataServiceImpl
        implements LegacyUserIdentifierInheritedClientDataService {

    private static final Logger log = LoggerFactory.getLogger(LegacyUserIdentifierInheritedClientDataServiceImpl.class);

    @Autowired
    private LegacyUserIdentifierInheritedClientRepository repository;

    @Autowired
    @Qualifier(value = "dbOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Hands out the JPA entity behind the model interface. Records meant for this service should
     * start here, because saving accepts only LegacyUserIdentifierInheritedClientDb.
     */
    @Override
    public LegacyUserIdentifierInheritedClient aLegacyUserIdentifierInheritedClient() {
        return new LegacyUserIdentifierInheritedClientDb();
    }

    @Override
    public CompletableFuture<LegacyUserIdentifierInheritedClient>
            createLegacyUserInheritedClient(final String tenantId,
                                            final String clientId,
                                            final String legacyUserIdentifier) {
        log.debug("Trying to create record with clientId:{} and tenantId:{}", clientId, tenantId);
        // Building and saving are separate async stages on the same executor. The first stage sets
        // the tenant, client and identifier. The second stamps the creation date, casts the record
        // to the entity and saves it. A failure in either stage, including a failed cast, reaches
        // exceptionally before the success log.
        return CompletableFuture.supplyAsync(() ->
                buildLegacyUserIdentifierInheritedClient(tenantId, clientId, legacyUserIdentifier),
                executor).thenApplyAsync(legacyUserIdentifierInheritedClient -> {
                    final LegacyUserIdentifierInheritedClientDb legacyUserIdentifierInheritedClientDb =
                            asLegacyUserIdentifierInheritedClient(legacyUserIdentifierInheritedClient.withCreatedDate());
                    return repository.save(legacyUserIdentifierInheritedClientDb);
                }, executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(legacyUserIdentifierInheritedClientDb -> {
                    log.debug("Successfully created legacyUserIdentifierInheritedClientDb:{}, tenant:{}",
                            legacyUserIdentifierInheritedClientDb.getClientId(),
                            legacyUserIdentifierInheritedClientDb.getTenantId());
                    return legacyUserIdentifierInheritedClientDb;
                });


    }

    @Override
    public CompletableFuture<Optional<LegacyUserIdentifierInheritedClient>>
    getLegacyUserIdentifierInheritedClientByClientId(final String tenantId,
                                                     final String clientId) {
        // The repository may return null when no row matches the tenant and client.
        // Optional::ofNullable, applied after the error handling, turns that into an empty
        // Optional.
        return CompletableFuture.supplyAsync(() ->
                repository.findByTenantIdAndClientId(tenantId, clientId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    /**
     * Chains the with* setters on a fresh factory entity. Creation later casts the returned value
     * to LegacyUserIdentifierInheritedClientDb, so the chain must keep yielding that type.
     */
    private LegacyUserIdentifierInheritedClient
    buildLegacyUserIdentifierInheritedClient(final String tenantId,
                                             final String clientId,
                                             final String legacyUserIdentifier) {
        final LegacyUserIdentifierInheritedClient legacyUserIdentifierInheritedClient =
                aLegacyUserIdentifierInheritedClient().withTenantId(tenantId)
                                                        .withClientId(clientId)
                                                        .withLegacyUserIdentifier(legacyUserIdentifier);
        return legacyUserIdentifierInheritedClient;
    }

    /**
     * This is a cast, not a conversion. Any non-entity object gives an IllegalArgumentException
     * naming its class, and null fails on obj.getClass().
     */
    private LegacyUserIdentifierInheritedClientDb asLegacyUserIdentifierInheritedClient(final Object obj) {
        if (obj instanceof LegacyUserIdentifierInheritedClientDb) {
            return (LegacyUserIdentifierInheritedClientDb) obj;
        }
        throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
    }
}
