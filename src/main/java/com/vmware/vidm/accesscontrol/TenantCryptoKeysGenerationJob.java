/*
 * Ensures every tenant has SAML and SAMLENC crypto keys, creating any that are missing. A
 * scheduled trigger runs onLockAcquire through a distributed lock keeper named after this class
 * and keyed by host name, and an in-memory attempt counter ends the work after the configured
 * number of runs. Tenant ids are fetched and all tenants are processed concurrently; for each
 * tenant, SAML is checked and created first, then SAMLENC. A key counts as missing only when
 * getCert fails with ScNotFoundException; other failures are logged per tenant, so one tenant does
 * not stop the rest.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.concurrent.CompletableFuture.completedFuture;

@Service
public class TenantCryptoKeysGenerationJob {

   private static final Logger log = LoggerFactory.getLogger(TenantCryptoKeysGenerationJob.class);
   private static final String LOCK_NAME = TenantCryptoKeysGenerationJob.class.getSimpleName();

   /**
    * One hour; the constructor hands it to the lock keeper through a supplier that always returns
    * this same value.
    */
   private final Duration defaultfrequency = Duration.ofSeconds(3600);

   private final ContextPassingExecutor executor;
   private final DistributedLockKeeper lockKeeper;
   private final OAuth2ClientDataService oAuth2ClientDataService;
   private final CryptoOperations cryptoOperations;

   @Value("${accesscontrol.tenant.default.key.algorithm:ALG_RSA_2048_SHA256}")
   private String defaultKeyAlgorithm;

   @Value("${accesscontrol.tenant.crypto.generation.maxTries:5}")
   private int maxTenantCryptoKeyGenerationTries;

   /**
    * Counts onLockAcquire calls on this instance, whether or not they succeed, and is never reset,
    * so a node stops trying for good once the limit is passed.
    */
   private final AtomicInteger tenantKeyGenerationAttempts = new AtomicInteger(0);

   @Autowired
   public TenantCryptoKeysGenerationJob(
           DistributedLockService distributedLockService,
           OAuth2ClientDataService oAuth2ClientDataService,
           CryptoOperations cryptoOperations,
           @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) throws UnknownHostException {
      this.oAuth2ClientDataService = oAuth2ClientDataService;
      this.cryptoOperations = cryptoOperations;
      this.executor = executor;

      Supplier<Duration> durationSupplier = () -> defaultfrequency;

      // The lock name is the class's simple name and the holder is this host's name; if the host
      // name cannot be resolved, the constructor throws UnknownHostException and the bean is not
      // created.
      this.lockKeeper = distributedLockService.getLockKeeper(
              LOCK_NAME, getInstanceName(), durationSupplier);
   }

   @Scheduled(initialDelay = 300000, fixedDelay = 300000)
   public void generateCryptoKeysForTenantsIfMissing() {
      // The trigger fires 300000 ms after the previous run returns; the completion message is
      // logged when the lock keeper's future completes.
      lockKeeper.executeInSync(this::onLockAcquire)
              .thenAccept(unused -> logKeysGenerated());
   }

   public CompletableFuture<Void> onLockAcquire() {

      // The counter is incremented before the comparison, so with the default of 5, calls 1 to 5
      // run and call 6 is the first to skip.
      if (tenantKeyGenerationAttempts.incrementAndGet() > maxTenantCryptoKeyGenerationTries) {
         return null; // max tries reached, no further attempts
      }

      log.info("Creation of crypto keys for tenants triggered, maxTenantCryptoKeyGenerationTries {}, tenantKeyGenerationAttempts {} ",
              maxTenantCryptoKeyGenerationTries,
              tenantKeyGenerationAttempts);

      // Errors from listing tenants or from processing them are logged here and swallowed, so the
      // returned future completes normally with null.
      return oAuth2ClientDataService.getAllTenantIds()
              .thenComposeAsync(this::processTenants, executor)
              .exceptionally(cause -> {
                 log.error("Error generating crypto keys for tenant", ExceptionUtils.cleanseTop(cause));
                 return null;
              });
   }

   private CompletableFuture<Void> processTenants(final List<String> tenantIds) {
      // CollectionUtils.isNotEmpty treats both null and an empty list as no tenants, which logs a
      // warning and completes at once.
      if (CollectionUtils.isNotEmpty(tenantIds)) {
         // Every tenant runs concurrently, and each tenant's failure is turned into FALSE, so
         // allOf never fails because of one tenant.
         return CompletableFuture.allOf(tenantIds.stream()
                 .map(tenantId -> createCryptoKeysForTenantIfNotPresent(tenantId)
                         .exceptionally(cause -> {
                            log.error("Error generating crypto keys for tenant {}", tenantId, ExceptionUtils.cleanseTop(cause));
                            return FALSE;
                         }))
                 .toArray(CompletableFuture[]::new));
      } else {
         handleNoTenantsFound();
         return completedFuture(null);
      }
   }

   /**
    * SAMLENC is handled only after the SAML step succeeds; its Boolean result is ignored, and a
    * SAML failure skips SAMLENC for that tenant.
    */
   private CompletableFuture<Boolean> createCryptoKeysForTenantIfNotPresent(String tenantId) {
      return checkAndCreateKeys(tenantId, KeyContainerType.SAML)
              .thenComposeAsync(samlKeysCreated -> checkAndCreateKeys(tenantId, KeyContainerType.SAMLENC), executor);
   }

   private CompletableFuture<Boolean> checkAndCreateKeys(String tenantId, KeyContainerType keyContainerType) {
      return areCryptoKeysForTenantAlreadyCreated(tenantId, keyContainerType)
              .thenComposeAsync(keysAlreadyCreated -> {
                 if (FALSE.equals(keysAlreadyCreated)) {
                    return createCryptoKeysForTenant(tenantId, keyContainerType);
                 }
                 return completedFuture(TRUE);
              }, executor);
   }

   /**
    * Any successful getCert response means the key exists; a cleansed ScNotFoundException means it
    * does not; any other failure is rethrown as ServiceCommunicationException, which fails the
    * tenant's future.
    */
   private CompletableFuture<Boolean> areCryptoKeysForTenantAlreadyCreated(String tenantId, KeyContainerType containerType) {
      return cryptoOperations.getCert(tenantId, containerType)
              .thenApplyAsync(response -> {
                 log.info("Crypto key for tenant {} for containerType {} is present.", tenantId, containerType);
                 return Boolean.TRUE;
              }, executor)
              .exceptionally(cause -> {
                 Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                 if (causeCleansed instanceof ScNotFoundException) {
                    log.debug("No crypto key for tenant {} for containerType {} found.", tenantId, containerType);
                    return Boolean.FALSE;
                 } else {
                    throw new ServiceCommunicationException(causeCleansed);
                 }
              });
   }


   private CompletableFuture<Boolean> createCryptoKeysForTenant(String tenantId, KeyContainerType containerType) {
      log.info("Creating crypto keys for tenant {} for containerType {}.", tenantId, containerType);
      // The generated key's value is discarded and only TRUE is returned; a failure is cleansed
      // and rethrown as ServiceCommunicationException.
      return cryptoOperations.generateKey(tenantId, containerType, defaultKeyAlgorithm)
              .thenApply(ignored -> Boolean.TRUE)
              .exceptionally(cause -> {
                 Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                 throw new ServiceCommunicationException(causeCleansed);
              });
   }

   /**
    * The host name identifies this instance to the distributed lock service.
    */
   private String getInstanceName() throws UnknownHostException {
      return InetAddress.getLocalHost().getHostName();
   }

   private void logKeysGenerated() {
      log.info("Generation of crypto keys for tenants completed");
   }

   private void handleNoTenantsFound() {
      log.warn("No tenants found!");
   }

   /**
    * Lets tests set the algorithm without property injection.
    */
   @VisibleForTesting
   void setDefaultKeyAlgorithm(String defaultKeyAlgorithm) {
      this.defaultKeyAlgorithm = defaultKeyAlgorithm;
   }

   /**
    * Lets tests set the attempt limit without property injection.
    */
   @VisibleForTesting
   void setMaxTenantCryptoKeyGenerationTries(int maxTenantCryptoKeyGenerationTries) {
      this.maxTenantCryptoKeyGenerationTries = maxTenantCryptoKeyGenerationTries;
   }
}
