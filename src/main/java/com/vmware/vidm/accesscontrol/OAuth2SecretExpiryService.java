/*
 * Retires expired primary OAuth2 client secrets, on a schedule and on demand, by promoting each
 * client's secondary secret to primary. A scheduled method runs the batch through a distributed
 * lock keeper, which the constructor builds from a fixed lock name and this host's name. The batch
 * fetches clients whose secrets expired as of the current UTC time and retires each one. Each
 * retirement loads the client, refuses when no secondary secret exists, swaps the secrets, saves
 * the client and writes an audit entry. Per-client failures are logged and counted instead of
 * failing the whole batch.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;

import jakarta.annotation.Nonnull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/***
 * This class is responsible for auto-retire of primary OAuth2 client secrets
 **/

@Nonnull
@Service
public class OAuth2SecretExpiryService {
    private static final Logger log = LoggerFactory.getLogger(OAuth2SecretExpiryService.class);
    private OAuth2ClientDataService oAuth2ClientDataService;
    private ContextPassingExecutor executor;
    private AuditService auditService;
    private OAuth2ClientPrimarySecretAutoRetireDataService oAuth2ClientPrimarySecretAutoRetireDataService;
    private DistributedLockKeeper lockKeeper;
    /**
     * Passed with the host name to getLockKeeper to identify this job's lock.
     */
    private static final String LOCK_NAME = "RetireExpiredPrimaryClientSecretsJob";
    /**
     * One hour, supplied to the lock keeper as its duration; it matches the job's one-hour fixed
     * delay.
     */
    private final Duration defaultfrequency = Duration.ofSeconds(3600);

    @Autowired
    public OAuth2SecretExpiryService(OAuth2ClientDataService oAuth2ClientDataService,
                                     @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                     AuditService auditService, OAuth2ClientPrimarySecretAutoRetireDataService oAuth2ClientPrimarySecretAutoRetireDataService,
                                     DistributedLockService distributedLockService) throws UnknownHostException {
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.executor = executor;
        this.auditService = auditService;
        this.oAuth2ClientPrimarySecretAutoRetireDataService = oAuth2ClientPrimarySecretAutoRetireDataService;
        Supplier<Duration> durationSupplier = () -> defaultfrequency;
        // getInstanceName can throw UnknownHostException, which propagates out of this
        // constructor. The service is then not created when the local host name cannot be
        // resolved.
        this.lockKeeper = distributedLockService.getLockKeeper(LOCK_NAME, getInstanceName(), durationSupplier);
    }

    /**
     * Triggers the primary secret to be retired at a specified fixed rate.
     * The Initial Delay is set as a random value between 10 and 60 minutes, with a delay time of one hour between executions.
     */
    @Scheduled(initialDelayString = "${random.int[600000,3600000]}",
               fixedDelay = 3600000L)
    protected void retireExpiredPrimaryClientSecrets() {
        log.info("Trying to start retireExpiredPrimaryClientSecrets job");
        // The job body runs through the lock keeper under LOCK_NAME, and an empty result maps to
        // 0. The returned future is not awaited, so the scheduler thread returns at once and
        // failures are logged by the attached handler.
        lockKeeper.executeInSync(this::onLockAcquire).thenApply(optionalLong -> optionalLong.orElse(0L))
                  .exceptionally(throwable -> {
                      log.error("Caught exception during retireExpiredPrimaryClientSecrets job",
                              ExceptionUtils.cleanse(throwable));
                      return 0L;
                  });
    }

    /**
     * Fetches all expired primary secrets and retires them.
     */
    CompletableFuture<Long> onLockAcquire() {
        log.info("Starting retire of expired primary client secrets");
        // The cutoff is taken once per run in UTC, so every client in the batch is judged against
        // the same instant. The comparison itself happens in getClientsWithExpiredSecrets.
        LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
        return oAuth2ClientPrimarySecretAutoRetireDataService.getClientsWithExpiredSecrets(current)
                                                             .thenComposeAsync(list -> {
                                                                 log.info("Total clients secrets to retire: {}", list.size());
                                                                 // Each client is retired independently with the
                                                                 // special-client check off. A failure is logged and
                                                                 // mapped to false, so allOf still completes and one
                                                                 // bad client does not stop the others.
                                                                 return CompletableFutures.allOf(list.stream().map(client ->
                                                                                                 retirePrimaryClientSecret(client.getTenantId(),
                                                                                                         client.getClientId(), false).thenApply(ignored -> true)
                                                                                                                           .exceptionally(throwable -> {
                                                                                                                               log.error("Caught exception during scheduled retire of expired primary client secrets",
                                                                                                                                       ExceptionUtils.cleanse(throwable));
                                                                                                                               return false;
                                                                                                                           })).toList());
                                                             }, executor)
                                                             .thenApply(futureList -> {
                                                                 // Example: 5 expired clients with 2 failures give
                                                                 // successCount 3, a logged failure count of 2, and 3
                                                                 // as the job result. An empty list gives 0 and 0.
                                                                 long successCount = futureList.stream().filter(Boolean::booleanValue).count();
                                                                 log.info("Successfully Retired {} expired primary client secrets, failure count : {} ", successCount, (futureList.size() - successCount));
                                                                 return successCount;
                                                             });
    }

    /**
     * Retires an Expired Primary Secret
     * once, the primary secret is expired regardless of its usage or not, can retire/delete the primary secrets.
     * Once a primary client secret is retired the secondary secret is promoted to be the new primary client secret.
     */
    public CompletableFuture<OAuth2Client> retirePrimaryClientSecret(String tenantId, String clientId, boolean validateSpecialClient) {
        // Can also be called directly. Passing validateSpecialClient as true runs the OAuth2Util
        // special or internal client check, which the scheduled batch skips by passing false.
        log.info("Retire PrimaryClientSecret for tenantId : {}, clientId : {}", tenantId, clientId);
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
                                      .thenApplyAsync(client -> client.orElseThrow(() -> OAuth2ClientNotFoundException.forClientId(clientId)), executor)
                                      .thenComposeAsync(existingClient -> {
                                          if (validateSpecialClient) {
                                              OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(existingClient);
                                          }

                                          // A null or whitespace-only secondary secret stops the
                                          // retirement with OAuth2ClientInvalidException, since
                                          // there is nothing to promote to primary.
                                          if (StringUtils.isBlank(existingClient.getSecondarySecret())) {
                                              log.warn("Cannot Retire Primary Secret for OAuth2Client {} Since Secondary Secret is blank ", clientId);
                                              throw new OAuth2ClientInvalidException().forInvalidSecondarySecret(clientId);
                                          }

                                          String secondarySecret = existingClient.getSecondarySecret();
                                          // After the swap, the old secondary is the primary and
                                          // the secondary is null. Calling this again for the same
                                          // client fails at the blank check until a new secondary
                                          // secret is set.
                                          existingClient.setSecret(secondarySecret);
                                          existingClient.setSecondarySecret(null);
                                          // The next stage logs and audits the client returned by
                                          // this update, not the in-memory copy.
                                          return oAuth2ClientDataService.updateOAuth2ClientRetirePrimarySecretAndDelete(existingClient);
                                      }, executor)
                                      .thenApply(updatedOAuth2Client -> {
                                          log.info("OAuth2 client {} primary secret retired", updatedOAuth2Client.getClientId());
                                          // Auditing runs on the thread that completed the update,
                                          // because this stage uses thenApply without an executor.
                                          // If auditSecretRetire throws, the returned future
                                          // fails.
                                          auditService.auditSecretRetire(updatedOAuth2Client, "OAuth2 client primary secret retired");
                                          return updatedOAuth2Client;
                                      });
    }

    private String getInstanceName() throws UnknownHostException {
        // Used as the instance identity given to the lock keeper; it is resolved once, at
        // construction.
        return InetAddress.getLocalHost().getHostName();
    }
}
