/*
 * Stores, finds, deletes and purges OAuth2 authorization codes through a repository, running each
 * database call on the injected executor and handing back CompletableFutures. Failures in these
 * stages pass through the inherited convertAndThrow. A lookup by tenant and UUID treats an expired
 * code as not found, and a delete that removes no row fails the same way. A scheduled task purges
 * expired codes, in fixed-size batches when the configured dialect names MySQL and in one
 * statement otherwise.
 */
package com.vmware.vidm.accesscontrol.db;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.OAuth2AuthorizationCodeDataService;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2AuthorizationCodeDb;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2AuthorizationCodeRepository;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AuthorizationCodeException;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthorizationCode;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Nonnull
@TraceSubsegment
public class OAuth2AuthorizationCodeDataServiceImpl extends AbstractDataServiceImpl
      implements OAuth2AuthorizationCodeDataService {

   private static final Logger log = LoggerFactory.getLogger(OAuth2AuthorizationCodeDataServiceImpl.class);

   /**
    * Batch size for the MySQL purge loop; a batch returning fewer rows than this ends the loop.
    */
   private static final Integer DELETION_LIMIT = 1000;
   private static final String MYSQL_DIALECT = "MySQL";

   @Autowired
   private OAuth2AuthorizationCodeRepository oAuth2AuthorizationCodeRepository;

   @Value("${accesscontrol.datastore.sessionFactory.hibernate.dialect}")
   private String dialect;

   @Autowired
   @Qualifier("dbOperationsExecutor")
   private ContextPassingExecutor executor;

   @Override
   public OAuth2AuthorizationCode anOAuth2AuthorizationCode() {
      // Returns the entity type, which is the only type createAuthorizationCode accepts.
      return new OAuth2AuthorizationCodeDb();
   }

   @Override
   public CompletableFuture<OAuth2AuthorizationCode> createAuthorizationCode(
         OAuth2AuthorizationCode oAuth2AuthorizationCode) {
      // The type check runs inside the async task, so a wrong argument type fails the returned
      // future rather than throwing to the caller.
      return CompletableFuture.supplyAsync(
            () -> oAuth2AuthorizationCodeRepository.save(asOAuth2AuthorizationCodeDb(oAuth2AuthorizationCode).withCreatedDate()),
            executor)
            .exceptionally(this::convertAndThrow)
            .thenApply(oAuth2AuthorizationCodeDb -> {
               log.debug("Created authorization code with uuid:{}", oAuth2AuthorizationCodeDb.getUuid());
               return oAuth2AuthorizationCodeDb;
            });
   }

   @Override
   public CompletableFuture<OAuth2AuthorizationCode> getAuthorizationCodeByUUID(String tenantId, UUID uuid) {
      return getByUUID(tenantId, uuid)
            .thenApply(o -> o.orElseThrow(OAuth2AuthorizationCodeException::notFound))
            .thenApply(oAuth2AuthorizationCode -> {
               // Compared against the current UTC time; a code whose expiration equals now is not
               // before it, so it is still returned.
               if (oAuth2AuthorizationCode.getExpiration().isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
                  log.debug("Authorization code uuid:{} has expired: {}, Returning authorization code not found.",
                        oAuth2AuthorizationCode.getUuid(),
                        oAuth2AuthorizationCode.getExpiration());
                  throw OAuth2AuthorizationCodeException.notFound();
               }
               log.debug("returning authorization by uuid:{}", uuid);
               return (OAuth2AuthorizationCode) oAuth2AuthorizationCode;
            })
            .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Void> deleteAuthorizationCode(OAuth2AuthorizationCode oAuth2AuthorizationCode) {
      // Only one caller deletes the row; the others find it gone and fail with not found.
      return CompletableFuture.runAsync(() -> {
               // The cast fails for implementations other than the entity; a returned row count of
               // zero means no row had that id.
               if (oAuth2AuthorizationCodeRepository.deleteCodeById(((OAuth2AuthorizationCodeDb) oAuth2AuthorizationCode).getId()) == 0) {
                  throw OAuth2AuthorizationCodeException.notFound();
               }
            }, executor)
            .exceptionally(this::convertAndThrow)
            .thenAccept(ignored -> log.debug("Deleted authorization code uuid:{}", oAuth2AuthorizationCode.getUuid()));
   }

   /**
    * First run comes 3,600,000 ms (one hour) after startup, then 24 hours after each previous run
    * finishes.
    */
   @Scheduled(initialDelay = 60 * 60 * 1000, fixedDelay = 24 * 60 * 60 * 1000)
   protected void schedulePurgeExpiredAuthorizationCodes() {
      // The future is not awaited; failures are only logged by the purge's own handler.
      purgeExpiredAuthorizationCodes();
   }

   protected CompletableFuture<Integer> purgeExpiredAuthorizationCodes() {
      return CompletableFuture.supplyAsync(() -> {
         log.info("Starting purge of expired authorization codes");
         int totalCount = 0;

         // For example, a dialect string containing "mysql" in any case takes the batched path.
         if (isLimitQuerySupported(dialect)) {
            log.debug("Using limit supported DB. Deleting by {}", DELETION_LIMIT);
            int deletedCount;
            // Delete in batches until a batch comes back smaller than the limit
            do {
               // Each batch reads a fresh current time. With 2,500 expired rows the batches delete
               // 1000, 1000 and 500, and the total is 2,500. With exactly 2,000, a third batch
               // returns 0 and ends the loop.
               deletedCount = oAuth2AuthorizationCodeRepository.deleteByExpirationBeforeWithLimit(LocalDateTime.now(ZoneOffset.UTC),
                     DELETION_LIMIT);
               totalCount += deletedCount;
            } while (deletedCount == DELETION_LIMIT);
         } else {
            // One statement deletes every code that has expired, with no row limit.
            totalCount = oAuth2AuthorizationCodeRepository.deleteByExpirationBefore(LocalDateTime.now(ZoneOffset.UTC));
         }

         log.info("Removed {} expired authorization codes.", totalCount);

         return totalCount;
      }, executor).exceptionally(throwable -> {
         // Logged here because the scheduled caller ignores the future, so this is where a failed
         // purge gets recorded.
         log.error("Caught exception during scheduled purging of authorization codes", throwable);
         return convertAndThrow(throwable);
      });
   }

   @VisibleForTesting
   protected CompletableFuture<Optional<OAuth2AuthorizationCodeDb>> getByUUID(String tenantId, UUID uuid) {
      // The exception handler comes before the Optional wrapping, so only repository failures are
      // converted, and a null result becomes an empty Optional.
      return CompletableFuture.supplyAsync(() -> oAuth2AuthorizationCodeRepository.findByTenantIdAndUuid(tenantId, uuid), executor)
            .exceptionally(this::convertAndThrow)
            .thenApply(Optional::ofNullable);
   }

   private OAuth2AuthorizationCodeDb asOAuth2AuthorizationCodeDb(final Object obj) {
      if (!(obj instanceof OAuth2AuthorizationCodeDb)) {
         // A null argument fails the instanceof test and then throws NullPointerException from
         // getClass.
         throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
      }
      return (OAuth2AuthorizationCodeDb) obj;
   }

   @VisibleForTesting
   protected boolean isLimitQuerySupported(String dialect) {
      // Case-insensitive substring match; a null dialect gives false and selects the
      // single-statement purge.
      return StringUtils.containsIgnoreCase(dialect, MYSQL_DIALECT);
   }
}
