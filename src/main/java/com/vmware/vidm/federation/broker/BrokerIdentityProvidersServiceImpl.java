/*
 * Creates, reads, patches and deletes broker identity providers for a tenant, keeping the tenant's
 * default access policy rule set in step with each provider's first auth type. Create fills in
 * defaults, stores the provider, appends a broker rule for it, and deletes the stored provider
 * again if a later step fails. Delete removes that rule before deleting the provider, and writes
 * the old rules back if deletion fails. Patch merges the supplied fields into the stored provider,
 * swaps the old auth type's rule for one that matches the new first auth type, and runs one patch
 * at a time. Async steps run on the injected executor, and results are wrapped with a map of
 * directory IDs to names.
 */
package com.vmware.vidm.federation.broker;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetworks;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.exception.broker.BrokerIdPRuleSetRuntimeException;
import com.vmware.vidm.federation.gateway.AccessControlGateway;
import com.vmware.vidm.federation.gateway.UserGroupFederationDirectoryOperations;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.IdentityProviderStatusService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.ruleset.fetcher.AuthRuleSetFetcher;
import com.vmware.vidm.federation.ruleset.model.AuthChain;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.ruleset.model.RuleAdvice;
import com.vmware.vidm.federation.utils.OperationsUtils;

import io.vertx.core.json.jackson.DatabindCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@ParametersAreNonnullByDefault
@Validated
public class BrokerIdentityProvidersServiceImpl implements BrokerIdentityProvidersService {

   /**
    * Fallback org network ID, used when a tenant has no network flagged as default or an IdP lists
    * no org network.
    */
   public static final UUID DEFAULT_NETWORK_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");
   private static final String SAAS_SERVICE = "saas";

   private static final Logger log = LoggerFactory.getLogger(BrokerIdentityProvidersServiceImpl.class);
   private static final String APP_ACCESS_RULESET_TAG = "APP_ACCESS";
   /**
    * Passed to identityProviderService to choose whether sensitive fields are cleared on the
    * returned IdP. Patch reads with the other flag so the stored values are there to merge.
    */
   private static final boolean CLEAR_SENSITIVE_FIELDS = true;
   private static final boolean DO_NOT_CLEAR_SENSITIVE_FIELDS = false;
   private static final String CONDITION_EQUALS = "Equals";
   /**
    * One permit, so only one patchIdentityProvider chain runs at a time in this instance. A second
    * caller blocks in acquire until the first chain completes.
    */
   private final Semaphore protectIdpSemaphore = new Semaphore(1);

   /**
    * Executor for the async stages chained below.
    */
   @Autowired
   @Qualifier(value = "businessOperationsExecutorFederation")
   private ContextPassingExecutor executor;

   @Autowired
   private IdentityProviderService identityProviderService;

   @Autowired
   private AccessControlGateway accessControlGateway;

   @Autowired
   private TenantSettingsOperations tenantSettingsOperations;

   @Autowired
   private AuthRuleSetFetcher authRuleSetFetcher;

   @Autowired
   private UserGroupFederationDirectoryOperations directoryOperations;

   @Autowired
   private IdentityProviderStatusService identityProviderStatusService;

   // Resolution TTL in seconds for broker IdP specific custom rule.
   // 240 minutes (4 hours).
   @Value("${federation.broker.rule.resolution.ttl.seconds:14400}")
   private int brokerCustomRuleSetResolutionTtlSeconds;

   /**
    * When true, create and patch also record IdP status changes through
    * identityProviderStatusService.
    */
   @Value("${federation.scheduler.idp.status.update.enable:false}")
   private boolean enableSchedulerIdpStatusUpdate;


   @Override
   public CompletableFuture<BrokerIdentityProvider> createIdentityProvider(IdentityProvider identityProvider) {
      log.info("Creating Broker identity provider for '{}'", identityProvider.getIdpName());
      // The incoming object is mutated in place by the defaults step and again when its new ID is
      // copied in. Any failure after the defaults step becomes a Pair of (null, cause) instead of
      // a failed future, so the status stage still runs and the last stage can decide whether to
      // roll back.
      return populateDefaultsForNewIdentityProvider(identityProvider)
         .thenComposeAsync(idp -> identityProviderService.addIdentityProvider(identityProvider, CLEAR_SENSITIVE_FIELDS)
            .thenApply(newIdentityProvider -> {
               // A non-null ID on the input is what tells rollbackIdpCreationIfNeeded that the IdP
               // was stored and must be deleted if a later step fails.
               identityProvider.setIdpId(newIdentityProvider.getIdpId());
               return newIdentityProvider;
            })
            .thenComposeAsync(this::fetchAndUpdateDefaultRuleSet, executor)
            .thenComposeAsync(this::getBrokerIdentityProviderWithDirectoryList, executor)
            .thenApply(updatedIdentityProvider -> Pair.of(updatedIdentityProvider, (Throwable) null))
            .exceptionally(cause -> {
               // The cause is cleansed and carried in the pair so the rollback path can fail the
               // returned future with it.
               Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
               log.warn("An error occurred while in Broker Create IdP API. Attempting rollback if needed", causeCleansed);

               return Pair.of(null, causeCleansed);
            }), executor)
         .thenComposeAsync(brokerIdentityProvider -> {
            // The stored IdP is read again with join on the executor thread, and only when an ID
            // was assigned, so a provider that was never stored gets no status entry.
            if (enableSchedulerIdpStatusUpdate && identityProvider.getIdpId() != null) {
               // Patch broker creation flow with fetching created idp
               var createdIdentityProvider = identityProviderService.getIdentityProvider(
                  identityProvider.getTenantId(), identityProvider.getIdpId(), false).join();

               // Store IdP status changes if applicable
               identityProviderStatusService.createOrUpdateIdpsStatusIfChanged(List.of(createdIdentityProvider));
            }
            return CompletableFuture.completedFuture(brokerIdentityProvider);
         }, executor)
         .thenCompose(pair -> {
            // A non-null left side means every step succeeded. Otherwise the right side holds the
            // cause, and the rollback deletes the stored IdP when one exists.
            if (pair.getLeft() != null) {
               return CompletableFuture.completedFuture(pair.getLeft());
            }

            return rollbackIdpCreationIfNeeded(identityProvider, pair.getRight());
         });
   }

   @Override
   public CompletableFuture<BrokerIdentityProvider> getIdentityProvider(String tenantId, UUID idpId) {
      // The IdP is read with sensitive fields cleared before the directory names are attached.
      return identityProviderService.getIdentityProvider(tenantId, idpId, CLEAR_SENSITIVE_FIELDS)
         .thenComposeAsync(this::getBrokerIdentityProviderWithDirectoryList, executor);
   }

   @Override
   public CompletableFuture<Void> deleteIdentityProvider(String tenantId, UUID idpId) {
      log.info("Deleting identity provider with UUID '{}' for tenant '{}'.", idpId, tenantId);

      // The stored IdP is fetched first so its first auth type and org network are known when its
      // rule is removed.
      return identityProviderService.getIdentityProvider(tenantId, idpId, CLEAR_SENSITIVE_FIELDS)
         .thenComposeAsync(identityProvider ->
            deleteIdentityProvider(tenantId, idpId, identityProvider), executor);
   }

   /**
    * Order matters here. The IdP's rule is taken out of the default policy before the IdP is
    * deleted. If deletion fails with AuthMethodInUseException, that exception is rethrown
    * unchanged. Any other failure writes the saved rule set back and then fails with
    * BrokerIdPRuleSetRuntimeException. If the tenant has no default policy, the rule step is
    * skipped and the value passed on is null.
    */
   private CompletableFuture<Void> deleteIdentityProvider(String tenantId, UUID idpId, IdentityProvider identityProvider) {
      IdpAuthType authType = getFirstAuthType(identityProvider.getIdpAuthTypes());
      return getBrokerDefaultAccessPolicy(tenantId)
         .thenComposeAsync(defaultPolicyRuleSetOpt -> defaultPolicyRuleSetOpt
            .map(defaultPolicyRuleSet -> updateRuleSetIfNeeded(tenantId, authType, getIdpOrgNetworkUuid
               (identityProvider), defaultPolicyRuleSet))
            .orElse(CompletableFuture.completedFuture(null)), executor)
         .thenComposeAsync(initialDefaultPolicyRuleSet -> identityProviderService.deleteIdentityProviderById(tenantId, idpId)
            .thenApply(ignored -> Optional.<Throwable>empty())
            .exceptionally(cause -> {
               Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
               log.error("Exception occurred while trying to delete IdP with ID '{}'.", idpId, causeCleansed);
               return Optional.of(causeCleansed);
            })
            .thenComposeAsync(exceptionOpt -> exceptionOpt.map(exception -> {
               if (exception instanceof AuthMethodInUseException) {
                  throw (AuthMethodInUseException) exception;
               } else {
                  // The rule set received here still holds its pre-removal rules, because
                  // updateRuleSetIfNeeded restores them on the returned object, so saving it
                  // undoes the removal. When it is null (no default policy), the exception is
                  // thrown with no rollback.
                  return Optional.ofNullable(initialDefaultPolicyRuleSet)
                     .map(ruleSet -> rollbackRuleSetUpdate(tenantId, ruleSet)
                        .handle((response, cause) -> throwBrokerRuntimeException()))
                     .orElseThrow(BrokerIdPRuleSetRuntimeException::new);
               }
            }).orElse(CompletableFutures.COMPLETED_VOID_FUTURE), executor)
            , executor);
   }

   @Override
   public CompletableFuture<BrokerIdentityProvider> patchIdentityProvider(IdentityProvider patchingIdentityProvider) {
     // The permit is released only in the final whenComplete stage, on success or failure.
     protectIdpSemaphore.acquireUninterruptibly();
     return identityProviderService.getIdentityProvider(patchingIdentityProvider.getTenantId(),
         patchingIdentityProvider.getIdpId(), DO_NOT_CLEAR_SENSITIVE_FIELDS)
        .thenApply(currentIdp -> {
           log.info("Patching Broker API OIDC identity provider '{}'  (newName={})",
               currentIdp.getIdpName(), patchingIdentityProvider.getIdpName());
           // The old auth types are captured before patchIdentityProviderFields replaces the list
           // on the same object.
           final List<IdpAuthType> previousAuthTypes = currentIdp.getIdpAuthTypes();
           final IdentityProvider patchedIdp = patchIdentityProviderFields(currentIdp, patchingIdentityProvider);
           // The right side holds the old first auth type only when the patch supplies auth types.
           // Null there means the default policy is left alone until
           // updateDefaultRuleSetIfNecessary runs.
           return Pair.of(patchedIdp, CollectionUtils.isNotEmpty(patchingIdentityProvider.getIdpAuthTypes())
              ? getFirstAuthType(previousAuthTypes) : null);
        })
        .thenComposeAsync(patched -> identityProviderService.updateIdentityProvider(patched.getLeft(), CLEAR_SENSITIVE_FIELDS)
           .thenComposeAsync(updatedIdentityProvider -> {
              // Status is recorded from the stored result of the update, not from the merged
              // request.
              if (enableSchedulerIdpStatusUpdate) {
                 // Store IdP status changes if applicable
                 identityProviderStatusService.createOrUpdateIdpsStatusIfChanged(List.of(updatedIdentityProvider));
              }
              return CompletableFuture.completedFuture(updatedIdentityProvider);
           }, executor)
           .thenComposeAsync(updatedIdentityProvider -> {
              // The broker rule of the previous first auth type is removed once the update is stored.
              if (patched.getRight() == null) {
                 return CompletableFuture.completedFuture(updatedIdentityProvider);
              }
              final String tenantId = patched.getLeft().getTenantId();
              // The rule for the old first auth type is removed here.
              // updateDefaultRuleSetIfNecessary then adds a rule for the new first auth type if
              // none refers to it. If both are the same auth type, a rule in the default shape is
              // removed and then added again.
              return getBrokerDefaultAccessPolicy(tenantId)
                 .thenComposeAsync(defaultPolicyRuleSetOpt -> defaultPolicyRuleSetOpt
                    .map(defaultPolicyRuleSet -> updateRuleSetIfNeeded(tenantId, patched.getRight(), getIdpOrgNetworkUuid
                       (patched.getLeft()), defaultPolicyRuleSet))
                    .orElse(CompletableFuture.completedFuture(null)), executor)
                 .thenApply(ignored -> updatedIdentityProvider);
           }, executor), executor)
          .thenComposeAsync(this::updateDefaultRuleSetIfNecessary, executor)
          .thenComposeAsync(this::getBrokerIdentityProviderWithDirectoryList, executor)
          .whenComplete((result, throwable) -> protectIdpSemaphore.release());
   }

   @Override
   public CompletableFuture<List<IdentityProviderStatusResponse>> getIdentityProvidersStatus(String tenantId) {
      return identityProviderStatusService.getIdentityProvidersStatusByTenantId(tenantId);
   }

   /**
    * Both the fixed name and the APP_ACCESS tag must match for a rule set to count as the broker
    * default policy.
    */
   private boolean isBrokerDefaultPolicy(RuleSetMedia ruleSetMedia) {
      return ruleSetMedia.getName().equals("default_access_policy_set")
            && Objects.equals(ruleSetMedia.getTag(), APP_ACCESS_RULESET_TAG);
   }

   /**
    * Mutates the given IdP. Its org network list is always replaced by the tenant's default
    * network, while auth types are filled in only when none were supplied.
    */
   private CompletableFuture<IdentityProvider> populateDefaultsForNewIdentityProvider(IdentityProvider identityProvider) {
      return fetchOrgNetworks(identityProvider.getTenantId())
         .thenApply(orgNetworks -> {
            identityProvider.withOrgNetworkIds(Collections.singletonList(getDefaultOrgNetworkUuid(orgNetworks)));
            if (CollectionUtils.isEmpty(identityProvider.getIdpAuthTypes())) {
               identityProvider.withIdpAuthTypes(getDefaultAuthTypeList(identityProvider.getIdpName()));
            }
            return identityProvider;
         });
   }

   /**
    * Unlike delete, create requires the default policy to exist. The broker rule is appended
    * without checking for an existing one, and any failure in this chain becomes
    * BrokerIdPRuleSetRuntimeException, which makes createIdentityProvider roll back.
    */
   private CompletableFuture<IdentityProvider> fetchAndUpdateDefaultRuleSet(IdentityProvider newIdentityProvider) {
      return getBrokerDefaultAccessPolicy(newIdentityProvider.getTenantId())
         .thenApply(defaultAccessPolicyRuleSetOpt -> {
            RuleSetMedia defaultAccessPolicyRuleSet = defaultAccessPolicyRuleSetOpt.orElseThrow(() -> {
               log.error("Got null while trying to fetch ruleset: {}", "default_access_policy_set");
               return new BrokerIdPRuleSetRuntimeException();
            });

            return updateRuleSetWithIdpRule(defaultAccessPolicyRuleSet,
               getFirstAuthTypeUuid(newIdentityProvider.getIdpAuthTypes()), getIdpOrgNetworkUuid(newIdentityProvider));
         })
         .thenComposeAsync(defaultAccessPolicyRuleSet -> Optional.ofNullable(defaultAccessPolicyRuleSet)
            .map(
               ruleSet -> accessControlGateway.updateRuleSet(newIdentityProvider.getTenantId(), ruleSet.getId(), ruleSet))
            .orElse(CompletableFuture.completedFuture(null)), executor)
         .thenCompose(defaultAccessPolicyRuleSet -> CompletableFuture.completedFuture(newIdentityProvider))
         .exceptionally(error -> {
            Throwable cause = ExceptionUtils.cleanseTop(error);
            log.error("Exception in Broker Create IdP ({}) API ACS Ruleset operation", newIdentityProvider.getIdpName(), cause);
            throw new BrokerIdPRuleSetRuntimeException();
         });
   }

   /**
    * Adds the broker rule for the IdP's first auth type only when no rule in the default policy
    * refers to that auth type yet. Every failure is absorbed and the updated IdP is returned
    * either way.
    */
   private CompletableFuture<IdentityProvider> updateDefaultRuleSetIfNecessary(IdentityProvider updatedIdentityProvider) {
      return getBrokerDefaultAccessPolicy(updatedIdentityProvider.getTenantId())
         .thenApply(defaultAccessPolicyRuleSetOpt -> {
            RuleSetMedia defaultAccessPolicyRuleSet = defaultAccessPolicyRuleSetOpt.orElseThrow(() -> {
               log.error("Got null while trying to fetch ruleset: {}", "default_access_policy_set");
               return new BrokerIdPRuleSetRuntimeException();
            });

            final UUID authTypeUuid = getFirstAuthTypeUuid(updatedIdentityProvider.getIdpAuthTypes());
            if (ruleWithAuthTypeAlreadyExist(authTypeUuid, defaultAccessPolicyRuleSet.getRules())) {
               // Null means nothing changed, and the next stage then skips the write.
               return null;
            }

            log.info("Adding a missing rule to the default rule set when updating Idp: {}",
               updatedIdentityProvider.getIdpName());
            return updateRuleSetWithIdpRule(defaultAccessPolicyRuleSet, authTypeUuid, getIdpOrgNetworkUuid(updatedIdentityProvider));
         })
         .thenComposeAsync(defaultAccessPolicyRuleSet -> Optional.ofNullable(defaultAccessPolicyRuleSet)
            .map(
               ruleSet -> accessControlGateway.updateRuleSet(updatedIdentityProvider.getTenantId(), ruleSet.getId(), ruleSet))
            .orElse(CompletableFuture.completedFuture(null)), executor)
         .handle((result, error) -> {
            Throwable cause = ExceptionUtils.cleanseTop(error);
            // A missing default policy is already logged where its exception is created, so it is
            // not logged a second time.
            if (cause != null && !(cause instanceof BrokerIdPRuleSetRuntimeException)) {
               log.error("Exception in Broker Update IdP ({}) API ACS Ruleset operation", updatedIdentityProvider.getIdpName(), cause);
            }
            // Rule set errors are only logged; the updated IdP is returned regardless.
            return updatedIdentityProvider;
         });
   }

   /**
    * If several rule sets match, findAny returns one of them with no set order.
    */
   private CompletableFuture<Optional<RuleSetMedia>> getBrokerDefaultAccessPolicy(String tenantId) {
      return authRuleSetFetcher.getRuleSets(tenantId)
         .thenApply(ruleSetList -> ruleSetList.stream()
            .filter(this::isBrokerDefaultPolicy)
            .findAny());
   }

   /**
    * Removes the IdP's default rule and returns the rule set object with its original rules put
    * back, which gives callers a snapshot they can write back to roll back. When removal does not
    * apply, the set is returned unchanged with no write. AuthMethodInUseException passes through,
    * and other errors become BrokerIdPRuleSetRuntimeException.
    */
   private CompletableFuture<RuleSetMedia> updateRuleSetIfNeeded(String tenantId, IdpAuthType authType, UUID orgNetworkId,
         RuleSetMedia defaultAccessPolicyRuleSet) {
      // The original list is kept before removeIdpRuleIfExistsForDefaultPolicy swaps in a new list
      // on the same object.
      final List<RuleTO> initialRules = defaultAccessPolicyRuleSet.getRules();
      return CompletableFuture.supplyAsync(() ->
               removeIdpRuleIfExistsForDefaultPolicy(authType, orgNetworkId, defaultAccessPolicyRuleSet), executor)
         .thenComposeAsync(ruleSetWithoutIdpRuleOpt -> ruleSetWithoutIdpRuleOpt.map(ruleSetWithoutIdpRule -> accessControlGateway
               .updateRuleSet(tenantId, ruleSetWithoutIdpRule.getId(), ruleSetWithoutIdpRule)
               .thenApply(updatedRuleSet -> {
                  log.info("Removed rule from rule set '{}'.", defaultAccessPolicyRuleSet.getName());
                  // Restored only after the stripped set has been saved, so the stored copy lacks
                  // the rule while the returned object holds the old rules.
                  defaultAccessPolicyRuleSet.setRules(initialRules);
                  return defaultAccessPolicyRuleSet;
               })
            ).orElseGet(() -> {
            log.info("Skipping update of rule set '{}'", defaultAccessPolicyRuleSet.getName());
            return CompletableFuture.completedFuture(defaultAccessPolicyRuleSet);
         }), executor)
         .exceptionally(cause -> {
            Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
            log.error("Exception in Broker Delete IdP API: Failed to update default rule set '{}'.", defaultAccessPolicyRuleSet
                  .getName(),
               causeCleansed);
            if (causeCleansed instanceof AuthMethodInUseException) {
               throw (AuthMethodInUseException) causeCleansed;
            } else {
               throw new BrokerIdPRuleSetRuntimeException();
            }

         });
   }

   /**
    * Strips every rule that refers to the auth type, but only if each such rule is exactly the
    * default broker rule for this network. If any referring rule differs, the method returns empty
    * and leaves the set untouched. For example, with [A for another auth type, B as the default
    * rule for this one], the result is [A]; with [B] alone it is [a catch-all rule].
    */
   @VisibleForTesting
   protected Optional<RuleSetMedia> removeIdpRuleIfExistsForDefaultPolicy(IdpAuthType authType, UUID orgNetworkId,
         RuleSetMedia defaultAccessPolicyRuleSet) {
      List<RuleTO> rules = defaultAccessPolicyRuleSet.getRules();
      if (!CollectionUtils.isEmpty(rules) && isRuleWithAuthTypePresent(authType, rules)) {
         List<RuleTO> updatedRuleSet = new ArrayList<>();
         for (RuleTO rule : rules) {
            if (!isAuthTypePresentInRule(authType, rule)) {
               updatedRuleSet.add(rule);
            } else if (!isDefaultIdpRule(rule, orgNetworkId)) {
               // A rule that names this auth type but has been customised (an extra auth type,
               // another condition or another network) blocks the whole removal.
               return Optional.empty();
            }
         }
         // An empty rule list is never stored. A rule allowing every action and resource, with no
         // advice, takes the place of the removed rules.
         if (CollectionUtils.isEmpty(updatedRuleSet)) {
            RuleTO defaultRule = new RuleTO()
                  .withActions(Collections.singletonList("*"))
                  .withResources(Collections.singletonList("*"));
            updatedRuleSet.add(defaultRule);
         }
         defaultAccessPolicyRuleSet.setRules(updatedRuleSet);
         return Optional.of(defaultAccessPolicyRuleSet);
      }
      return Optional.empty();
   }

   /**
    * Recognises exactly the shape built by createBrokerCustomRuleObject. It needs a single "*"
    * action and resource, one Equals condition whose map equals the one for this network, and
    * exactly one non-null auth type across all chains. The disabled flag and TTL are not checked.
    */
   private boolean isDefaultIdpRule(RuleTO rule, UUID orgNetworkId) {
      return CollectionUtils.size(rule.getActions()) == 1 && rule.getActions().get(0).equals("*")
            && CollectionUtils.size(rule.getResources()) == 1 && rule.getResources().get(0).equals("*")
            && CollectionUtils.size(rule.getConditions()) == 1
            && Objects.equals(rule.getConditions().get(CONDITION_EQUALS), getConditionsMapForBrokerCustomRule(orgNetworkId))
            && countAuthTypesInRule(rule) == 1;
   }

   @VisibleForTesting
   protected boolean isRuleWithAuthTypePresent(IdpAuthType authType, List<RuleTO> ruleSetMediaRules) {
      return ruleSetMediaRules.stream().anyMatch(rule -> isAuthTypePresentInRule(authType, rule));
   }

   /**
    * Rules without advice, or whose advice cannot be converted, refer to no auth type. Null chains
    * and null chain entries are skipped.
    */
   private boolean isAuthTypePresentInRule(IdpAuthType authType, RuleTO rule) {
      if (null == rule.getAdvice()) {
         return false;
      }
      return extractRuleAdvice(rule).getAuthChains().stream()
            .filter(Objects::nonNull)
            .anyMatch(chain -> chain.getChainAuthTypes().stream()
                  .filter(Objects::nonNull)
                  .anyMatch(chainAuthType -> authType.getAuthTypeUuid().equals(chainAuthType.getAuthTypeId())));
   }

   /**
    * The counter is an AtomicLong because the lambda cannot update a local variable. Non-null auth
    * types are summed across non-null chains, so chains [[a, b], [c]] give 3.
    */
   private int countAuthTypesInRule(RuleTO rule) {
      if (null == rule.getAdvice()) {
         return 0;
      }
      AtomicLong count = new AtomicLong(0);
      extractRuleAdvice(rule).getAuthChains().stream()
            .filter(Objects::nonNull)
            .forEach(chain -> count.addAndGet(chain.getChainAuthTypes().stream()
                  .filter(Objects::nonNull)
                  .count()));
      return count.intValue();
   }

   private CompletableFuture<Void> rollbackRuleSetUpdate(String tenantId, RuleSetMedia ruleSet) {
      // Writes the saved rules back. If that write fails, the result comes from
      // OperationsUtils.handleUnexpectedCommunicationException for the "acs" service.
      return accessControlGateway.updateRuleSet(tenantId, ruleSet.getId(), ruleSet)
         .thenCompose(updatedRules -> CompletableFutures.COMPLETED_VOID_FUTURE)
         .exceptionally(innerCause -> {
            Throwable causeCleansed = ExceptionUtils.cleanseTop(innerCause);
            log.warn("Adding rule in rule set {} failed during Broker API rollback",
               ruleSet.getName(), causeCleansed);
            return OperationsUtils.handleUnexpectedCommunicationException("acs", causeCleansed);
         });
   }

   /**
    * Rules without advice are dropped before the new rule is appended last. This also drops the
    * catch-all rule that removeIdpRuleIfExistsForDefaultPolicy adds, so [catch-all] becomes [new
    * broker rule].
    */
   private RuleSetMedia updateRuleSetWithIdpRule(RuleSetMedia ruleSetMedia, UUID authTypeUuid, UUID networkId) {
      List<RuleTO> rules = ruleSetMedia.getRules().stream()
         .filter(rule -> rule.getAdvice() != null)
         .collect(Collectors.toList());
      rules.add(createBrokerCustomRuleObject(authTypeUuid, networkId));
      return ruleSetMedia.withRules(rules);
   }

   /**
    * Mutates and returns currentIdp. Most fields are copied only when the patch supplies them, so
    * a null in the patch keeps the current value. A change of IdP type is rejected before anything
    * is modified.
    */
   @VisibleForTesting
   protected IdentityProvider patchIdentityProviderFields(IdentityProvider currentIdp, IdentityProvider patchingIdp) {
      patchIdpType(currentIdp, patchingIdp);

      if (patchingIdp.getIdpName() != null && !StringUtils.equals(currentIdp.getIdpName(), patchingIdp.getIdpName())) {
         currentIdp.setIdpName(patchingIdp.getIdpName());
      }

      // A non-empty patch list replaces the auth types outright. Current auth types it does not
      // list are dropped.
      if (CollectionUtils.isNotEmpty(patchingIdp.getIdpAuthTypes())) {
         currentIdp.setIdpAuthTypes(
            getPatchedAuthTypesList(currentIdp.getIdpAuthTypes(), patchingIdp.getIdpAuthTypes()));
      }

      if (patchingIdp.getDirectoryIds() != null) {
         currentIdp.withDirectoryIds(patchingIdp.getDirectoryIds());
      }

      if (currentIdp.getIdpOidcProfile() != null) {
         // The secret on the current OIDC profile is set to an empty string first, so the object
         // sent to update carries a secret only when the patch supplies one.
         currentIdp.getIdpOidcProfile().withClientSecret("");
         if (patchingIdp.getIdpOidcProfile() != null) {
            patchIdpOidcProfileFields(patchingIdp.getIdpOidcProfile(), currentIdp.getIdpOidcProfile());
         }
      }

      if (patchingIdp.getCertificateChains() != null) {
         // An empty array clears the certificates, while null leaves them as they are.
         if (patchingIdp.getCertificateChains().length == 0) {
            currentIdp.withCertificates(null);
         } else {
            currentIdp.withCertificates(patchingIdp.getCertificateChains());
         }
      }

      // This field has no null guard. Whenever the patch's value differs from the current one, the
      // patch's value is taken.
      if (patchingIdp.getJitEnabled() != currentIdp.getJitEnabled()) {
         currentIdp.withJitEnabled(patchingIdp.getJitEnabled());
      }

      // SAML fields are merged only when both profiles exist, so a patch cannot add a SAML profile
      // to an IdP that has none.
      if (currentIdp.getIdpSamlProfile() != null && patchingIdp.getIdpSamlProfile() != null) {
         patchIdpSamlProfileFields(patchingIdp.getIdpSamlProfile(), currentIdp.getIdpSamlProfile());
      }

      return currentIdp;
   }

   private static void patchIdpType(IdentityProvider currentIdp, IdentityProvider patchingIdp) {
      // The type may be omitted from a patch, but it may not be changed.
      if (null != patchingIdp.getIdpType() && !patchingIdp.getIdpType().equals(currentIdp.getIdpType())) {
         throw new InvalidIdentityProviderException().withPatchNotSupportedForIdpType();
      }
   }

   private void patchIdpOidcProfileFields(IdpOidcProfile patchingOidcProfile, IdpOidcProfile currentOidcProfile) {
      if (patchingOidcProfile.getConfigurationUrl() != null) {
         currentOidcProfile.withConfigurationUrl(patchingOidcProfile.getConfigurationUrl());
      }

      if (patchingOidcProfile.getClientId() != null) {
         currentOidcProfile.withClientId(patchingOidcProfile.getClientId());
      }

      // Null leaves the emptied secret in place, while an empty or whitespace secret is rejected
      // rather than stored.
      if (patchingOidcProfile.getClientSecret() != null) {
         if (StringUtils.isBlank(patchingOidcProfile.getClientSecret())) {
            throw new InvalidIdentityProviderException().withMissingClientSecret();
         }
         currentOidcProfile.withClientSecret(patchingOidcProfile.getClientSecret());
      }

      if (patchingOidcProfile.getOidcUserAttributeMapping() != null) {
         currentOidcProfile.withOidcUserAttributeMapping(patchingOidcProfile.getOidcUserAttributeMapping());
      }

      if (patchingOidcProfile.getAuthorizeParams() != null) {
         currentOidcProfile.withAuthorizeParams(patchingOidcProfile.getAuthorizeParams());
      }

      if (patchingOidcProfile.getTokenParams() != null) {
         currentOidcProfile.withTokenParams(patchingOidcProfile.getTokenParams());
      }
      if (patchingOidcProfile.isPassThroughClaims() != null) {
         currentOidcProfile.withPassThroughClaims(patchingOidcProfile.isPassThroughClaims());
      }

      if (patchingOidcProfile.getOpenIdUserIdentifierAttribute() != null) {
         currentOidcProfile.withOpenIdUserIdentifierAttribute(patchingOidcProfile.getOpenIdUserIdentifierAttribute());
      }

      if (patchingOidcProfile.getInternalUserIdentifierAttribute() != null) {
         currentOidcProfile.withInternalUserIdentifierAttribute(patchingOidcProfile.getInternalUserIdentifierAttribute());
      }
   }

   private void patchIdpSamlProfileFields(IdpSamlProfile patchingSamlProfile, IdpSamlProfile currentSamlProfile) {
      // When both metadata text and a URL are supplied, the text wins and the URL is cleared.
      // Whitespace-only text trims to null, which leaves neither set.
      if (patchingSamlProfile.getSamlMetadata() != null) {
         // If metadata text has changed then we clear any existing url as they should be exclusive
         currentSamlProfile.withSamlMetadata(StringUtils.trimToNull(patchingSamlProfile.getSamlMetadata()));
         currentSamlProfile.withSamlMetadataUrl(null);
      }
      if (patchingSamlProfile.getSamlMetadataUrl() != null && patchingSamlProfile.getSamlMetadata() == null) {
         // If metadata url has changed then we clear any existing metadata text as they should be exclusive
         currentSamlProfile.withSamlMetadataUrl(StringUtils.trimToNull(patchingSamlProfile.getSamlMetadataUrl()));
         currentSamlProfile.withSamlMetadata(null);
      }
      if (patchingSamlProfile.getSamlNameIdUserAttributeMapping() != null) {
         currentSamlProfile.withSamlNameIdUserAttributeMapping(patchingSamlProfile.getSamlNameIdUserAttributeMapping());
      }
      patchSamlIdentityInfo(patchingSamlProfile, currentSamlProfile);

      if (patchingSamlProfile.getRequestNameIdFormatType() != null) {
         currentSamlProfile.withRequestNameIdFormatType(StringUtils.trimToNull(patchingSamlProfile.getRequestNameIdFormatType()));
      }
      if (patchingSamlProfile.getRequestPreferredBinding() != null) {
         currentSamlProfile.withRequestPreferredBinding(patchingSamlProfile.getRequestPreferredBinding());
      }
      patchSamlSloConfiguration(patchingSamlProfile, currentSamlProfile);
      
      // The two send-subject values are copied without a null check, so a null in the patch
      // overwrites the current value.
      currentSamlProfile.setSendSubjectInRequest(patchingSamlProfile.getSendSubjectInRequest());
      currentSamlProfile.withSendSubjectWithMapping(patchingSamlProfile.getSendSubjectWithMapping());
      if (patchingSamlProfile.getJitGroupMembershipAttrName() != null) {
         currentSamlProfile.withJitGroupMembershipAttrName(StringUtils.trimToNull(patchingSamlProfile.getJitGroupMembershipAttrName()));
      }

      if (patchingSamlProfile.getSamlPassThroughClaimNames() != null) {
         currentSamlProfile.withSamlPassThroughClaimNames(patchingSamlProfile.getSamlPassThroughClaimNames());
      }
   }

   /**
    * A supplied identity info with all three fields null clears it, while a null identity info
    * leaves the current one unchanged.
    */
   private void patchSamlIdentityInfo(IdpSamlProfile patchingSamlProfile, IdpSamlProfile currentSamlProfile) {
      SamlIdentityInfo samlIdentityInfo = patchingSamlProfile.getSamlIdentityInfo();
      if (samlIdentityInfo != null) {
         if (null == samlIdentityInfo.getSamlAttributeFormat()
               && null == samlIdentityInfo.getSamlAttributeName()
               && null == samlIdentityInfo.getIdmAttribute()) {
            samlIdentityInfo = null;
         }

         currentSamlProfile.withSamlIdentityInfo(samlIdentityInfo);
      }
   }

   private void patchSamlSloConfiguration(IdpSamlProfile patchingSamlProfile, IdpSamlProfile currentSamlProfile) {
      SamlSloConfiguration samlSloConfiguration = patchingSamlProfile.getSamlSloConfiguration();
      if (samlSloConfiguration != null) {
         // An explicit false disables single logout by removing the configuration. A null enabled
         // flag keeps the supplied object.
         if (Boolean.FALSE.equals(samlSloConfiguration.isEnabled())) {
            samlSloConfiguration = null;
         }
         currentSamlProfile.withSamlSloConfiguration(samlSloConfiguration);
      }
   }

   private UUID getFirstAuthTypeUuid(List<IdpAuthType> authTypes) {
      return getFirstAuthType(authTypes).getAuthTypeUuid();
   }

   /**
    * Only the first auth type drives the default policy rules, and an empty or null list is a
    * programming error here.
    */
   private IdpAuthType getFirstAuthType(List<IdpAuthType> authTypes) {
      if (CollectionUtils.isEmpty(authTypes)) {
         throw new IllegalStateException("Auth types can not be empty");
      }
      return authTypes.get(0);
   }

   /**
    * Builds the broker rule for any action and resource, on the given org network and any device
    * type. It is enabled, with AUTH advice, the configured resolution TTL and one chain holding a
    * single THIRDPARTY auth type. isDefaultIdpRule later checks rules against this shape.
    */
   private RuleTO createBrokerCustomRuleObject(UUID newUuid, UUID networkId) {
      AuthType newAuthType = new AuthType(newUuid, AuthTypeOwner.THIRDPARTY);
      AuthChain newChain = new AuthChain(Collections.singletonList(newAuthType));
      RuleAdvice newRuleAdvice = new RuleAdvice()
            .withAction(ResolutionAction.AUTH)
            .withResolutionTtl(this.brokerCustomRuleSetResolutionTtlSeconds)
            .withAuthChains(Collections.singletonList(newChain));

      RuleTO brokerCustomRuleSetRule = new RuleTO()
            .withActions(Collections.singletonList("*"))
            .withResources(Collections.singletonList("*"))
            .withConditions(Collections.singletonMap(CONDITION_EQUALS, getConditionsMapForBrokerCustomRule(networkId)))
            .withDisabled(false)
            .withAdvice(newRuleAdvice);

      return brokerCustomRuleSetRule;
   }

   /**
    * The map is compared by content in isDefaultIdpRule, so its keys and values must stay
    * identical to the ones used when the rule was built.
    */
   private HashMap<String, List<String>> getConditionsMapForBrokerCustomRule(UUID networkId) {
      HashMap<String, List<String>> map = new HashMap<>();
      map.put("fed:orgNetworkId", Collections.singletonList(networkId.toString()));
      map.put("fed:deviceType", Collections.singletonList("ANY"));
      return map;
   }

   private CompletableFuture<BrokerIdentityProvider> rollbackIdpCreationIfNeeded(IdentityProvider identityProvider, Throwable cause) {
      // With no ID, the IdP was never stored, so the original cause is returned with nothing to
      // undo.
      if (identityProvider.getIdpId() == null) {
         return CompletableFutures.failed(cause);
      }

      // A failed delete is only logged. The returned future always fails with the original cause,
      // not with the delete error.
      return identityProviderService.deleteIdentityProviderById(identityProvider.getTenantId(), identityProvider.getIdpId())
         .exceptionally(innerCause -> {
            Throwable causeCleansed = ExceptionUtils.cleanseTop(innerCause);
            log.warn("Deletion of identity provider '{}' failed during rollback", identityProvider.getIdpName(), causeCleansed);
            return null;
         })
         .thenCompose(ignored -> CompletableFutures.failed(cause));
   }

   /**
    * Resolves the IdP's directory IDs to names through the directory service and wraps both in a
    * BrokerIdentityProvider.
    */
   private CompletableFuture<BrokerIdentityProvider> getBrokerIdentityProviderWithDirectoryList(IdentityProvider
         identityProvider) {
      return directoryOperations.getDirectoryIdToNameMapping(identityProvider.getTenantId(), identityProvider.getDirectoryIds())
         .thenApply(directoryList -> new BrokerIdentityProvider(identityProvider, directoryList));
   }

   /**
    * Typed as Void so it can serve as a handle callback while always throwing.
    */
   private Void throwBrokerRuntimeException() {
      throw new BrokerIdPRuleSetRuntimeException();
   }

   /**
    * True when any rule's advice holds an auth type in any chain whose ID equals the given UUID.
    * Rules without advice are skipped.
    */
   @VisibleForTesting
   protected boolean ruleWithAuthTypeAlreadyExist(UUID authTypeUuid, List<RuleTO> ruleSetMediaRules) {
      return ruleSetMediaRules.stream()
         .filter(rule -> Objects.nonNull(rule.getAdvice()))
         .map(this::extractRuleAdvice)
         .anyMatch(advice -> advice.getAuthChains()
            .stream()
            .anyMatch(authChain -> authChain.getChainAuthTypes()
               .stream()
               .anyMatch(authType -> authTypeUuid.equals(authType.getAuthTypeId()))));
   }

   private RuleAdvice extractRuleAdvice(RuleTO rule) {
      RuleAdvice ruleAdvice = null;
      try {
         // Advice is converted with the Vert.x Jackson mapper. A conversion error is logged rather
         // than thrown.
         ruleAdvice = DatabindCodec.mapper().convertValue(rule.getAdvice(), RuleAdvice.class);
      } catch (Exception e) {
         log.warn("Rule advice for rule '{}' is not a valid RuleAdvice", rule.getName(), e);
      }
      // The fallback has empty chains, so an unreadable advice counts as naming no auth type.
      return Optional.ofNullable(ruleAdvice).orElse(new RuleAdvice()
         .withAuthChains(Collections.emptyList()));
   }

   private CompletableFuture<OrgNetworks> fetchOrgNetworks(String tenantId) {
      // Failures fetching org networks go to
      // OperationsUtils.handleUnexpectedCommunicationException for the "saas" service.
      return tenantSettingsOperations.forTenant(tenantId)
         .getOrgNetworks()
         .exceptionally(cause -> OperationsUtils.handleUnexpectedCommunicationException(SAAS_SERVICE, cause));
   }

   private UUID getIdpOrgNetworkUuid(IdentityProvider identityProvider) {
      if (CollectionUtils.isEmpty(identityProvider.getOrgNetworkIds())) {
         return DEFAULT_NETWORK_ID;
      }

      // Only the first listed org network is used for rule conditions.
      return identityProvider.getOrgNetworkIds().get(0);
   }

   private UUID getDefaultOrgNetworkUuid(OrgNetworks orgNetworks) {
      // The first network flagged as default is used, and DEFAULT_NETWORK_ID when none is flagged.
      return orgNetworks
         .getItems()
         .stream()
         .filter(OrgNetwork::isDefaultNetwork)
         .findFirst()
         .map(OrgNetwork::getUuid)
         .orElse(DEFAULT_NETWORK_ID);
   }

   private List<IdpAuthType> getPatchedAuthTypesList(List<IdpAuthType> currentIdpAuthList, List<IdpAuthType> patchingIdpAuthList) {
      // Collectors.toMap throws IllegalStateException if the current list repeats an auth type
      // UUID.
      Map<UUID, IdpAuthType> existingAuthTypes = currentIdpAuthList.stream().collect(Collectors.toMap(IdpAuthType::getAuthTypeUuid, Function.identity()));

      // Null entries are dropped, and the filtered list becomes the new auth type list in
      // patchIdentityProviderFields.
      List<IdpAuthType> filteredPatchingIdpAuthList = patchingIdpAuthList.stream().filter(Objects::nonNull).collect(Collectors.toList());
      filteredPatchingIdpAuthList.forEach(patchingAuthType -> {
         // A UUID that is not among the current auth types is set to null on the patch object
         // itself. With current {u1, u2}, the patch [u1, u9, null] gives [u1, an entry whose UUID
         // is now null].
         if (patchingAuthType.getAuthTypeUuid() != null && !existingAuthTypes.containsKey(patchingAuthType.getAuthTypeUuid())) {
            patchingAuthType.setAuthTypeUuid(null);
         }
      });

      return filteredPatchingIdpAuthList;
   }

   private List<IdpAuthType> getDefaultAuthTypeList(String brokerIdpName) {
      // A single default auth type is built, named after the IdP and using the SAML unspecified
      // authentication context class.
      IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();
      idpAuthType.setAuthTypeName(brokerIdpName);
      idpAuthType.setSamlAuthNContext("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
      return List.of(idpAuthType);
   }
}
