/*
 * Wraps each LDAP directory sync profile lookup or save in a CompletableFuture. Arguments are
 * checked on the calling thread, then one repository call runs on the injected executor, and any
 * failure of that call goes through convertAndThrow from the base class. Read results come back as
 * entity types and are cast to the model interfaces. save and update cast the incoming model to
 * LdapDirectorySyncProfileDb, so callers must pass that entity type. update is save plus a UTC
 * last-modified stamp.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectorySyncProfileDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * RDS implementation of the data service {@link LdapDirectorySyncProfileDataService}
 */
@Service
public class LdapDirectorySyncProfileRdsDataService extends AbstractRdsDataService implements LdapDirectorySyncProfileDataService {

   /**
    * The single JPA repository that every method uses for its one query or save.
    */
   private final LdapDirectorySyncProfileRepository repository;
   /**
    * The executor bean named dbOperationsExecutor, on which each blocking repository call runs so
    * the caller's thread only receives a future.
    */
   private final ContextPassingExecutor executor;

   @Autowired
   public LdapDirectorySyncProfileRdsDataService(LdapDirectorySyncProfileRepository repository,
            @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
      this.repository = repository;
      this.executor = executor;
   }

   @Override
   public CompletableFuture<Optional<LdapDirectorySyncProfile>> getByDirectoryUuid(String tenantId, UUID directoryUuid) {
      // isBlank rejects null, empty and whitespace-only ids such as "  ". The error goes back
      // through the future rather than being thrown.
      if (StringUtils.isBlank(tenantId)) {
         return CompletableFutures.failed(new IllegalArgumentException("Tenant id cannot be null nor empty."));
      }

      if (directoryUuid == null) {
         return CompletableFutures.failed(new IllegalArgumentException("Directory Id cannot be null nor empty."));
      }

      // The class-cast map turns an Optional of the entity into an Optional of the model type; an
      // empty Optional stays empty when no profile joins to that directory uuid in that tenant.
      return CompletableFuture.supplyAsync(() -> repository.getByDirectoryUuid(tenantId, directoryUuid), executor)
                              .exceptionally(this::convertAndThrow)
                              .thenApply(optional -> optional.map(LdapDirectorySyncProfile.class::cast));
   }

   @Override
   public CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigByIdSyncProfile(Long idSyncProfile) {
      if (idSyncProfile == null) {
         return CompletableFutures.failed(new IllegalArgumentException("idSyncProfile cannot be null nor empty."));
      }
      // The query returns the directory config joined through the profile's directoryConfigId, and
      // is empty when no profile has that idSyncProfile.
      return CompletableFuture.supplyAsync(() -> repository.getLdapDirectoryConfigByIdSyncProfile(idSyncProfile), executor)
                              .exceptionally(this::convertAndThrow)
                              .thenApply(optional -> optional.map(LdapDirectoryConfig.class::cast));
   }

   @Override
   public CompletableFuture<LdapDirectorySyncProfile> save(LdapDirectorySyncProfile ldapDirectorySyncProfile) {
      // Only the uuid is checked; a null profile argument throws NullPointerException here instead
      // of failing the future.
      if (ldapDirectorySyncProfile.getUuid() == null) {
         return CompletableFutures.failed(
               new IllegalArgumentException("Cannot save an LDAP directory sync profile without an id."));
      }

      // The cast runs before the async step, so a model object that is not the entity class throws
      // ClassCastException directly to the caller.
      LdapDirectorySyncProfileDb syncProfileDb = (LdapDirectorySyncProfileDb)ldapDirectorySyncProfile;

      // The identity step only retypes the future from the entity class to the model interface the
      // method returns.
      return CompletableFuture
            .supplyAsync(() -> repository.save(syncProfileDb), executor)
            .exceptionally(this::convertAndThrow)
            .thenApply(Function.identity());
   }

   @Override
   public CompletableFuture<LdapDirectorySyncProfile> update(LdapDirectorySyncProfile ldapDirectorySyncProfile) {
      if (ldapDirectorySyncProfile.getUuid() == null) {
         return CompletableFutures.failed(
                 new IllegalArgumentException("Cannot save an LDAP directory sync profile without an id."));
      }

      // The timestamp is set on the caller's own object before the cast, so the caller's instance
      // carries the new UTC value even if the save fails.
      ldapDirectorySyncProfile.setLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));

      LdapDirectorySyncProfileDb syncProfileDb = (LdapDirectorySyncProfileDb)ldapDirectorySyncProfile;

      // JpaRepository.save both inserts and merges, so update reaches the database through the
      // same call as save.
      return CompletableFuture
              .supplyAsync(() -> repository.save(syncProfileDb), executor)
              .exceptionally(this::convertAndThrow)
              .thenApply(Function.identity());
   }
}
