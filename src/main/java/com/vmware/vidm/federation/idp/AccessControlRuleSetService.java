/*
 * Keeps a tenant's broker default access policy rule set in step with its identity providers. On
 * create, fetchAndUpdateDefaultRuleSet finds the rule set named default_access_policy_set tagged
 * APP_ACCESS. It drops the rules that lack advice, appends a catch-all rule that authenticates
 * with the IdP's first auth type on its first org network, and writes the result back through the
 * gateway. On delete, updateRuleSetIfNeeded removes that generated rule only when every rule using
 * the auth type has the generated shape, and leaves the set alone when a custom rule uses it.
 * rollbackRuleSetUpdate writes back a rule set captured earlier. Failures are logged and mapped to
 * BrokerIdPRuleSetRuntimeException, except that AuthMethodInUseException is rethrown as is on
 * delete.
 */
package com.vmware.vidm.federation.idp;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.exception.broker.BrokerIdPRuleSetRuntimeException;
import com.vmware.vidm.federation.gateway.AccessControlGateway;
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AccessControlRuleSetService {

    private static final Logger log = LoggerFactory.getLogger(AccessControlRuleSetService.class);

    /**
     * Copied into the advice of each generated rule as its resolution TTL; the default of 14400
     * seconds is four hours.
     */
    @Value("${federation.broker.rule.resolution.ttl.seconds:14400}") /* 4 hours default */
    private int brokerCustomRuleSetResolutionTtlSeconds;

    private static final String CONDITION_EQUALS = "Equals";
    private static final String APP_ACCESS_RULESET_TAG = "APP_ACCESS";
    /**
     * Fallback network id used when the IdP has no org network ids; it ends up in the
     * fed:orgNetworkId condition of the generated rule.
     */
    public static final UUID DEFAULT_NETWORK_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    private final AccessControlGateway accessControlGateway;
    private final AuthRuleSetFetcher authRuleSetFetcher;
    private final ContextPassingExecutor executor;

    @Autowired
    public AccessControlRuleSetService(final AccessControlGateway accessControlGateway,
                                       final AuthRuleSetFetcher authRuleSetFetcher,
                                       @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.accessControlGateway = accessControlGateway;
        this.authRuleSetFetcher = authRuleSetFetcher;
        this.executor = executor;
    }

    /**
     * Completes with the same IdP object it was given. A missing default policy, an empty auth
     * type list (IllegalStateException from getFirstAuthTypeUuid) or a gateway failure all reach
     * the exceptionally stage. That stage rethrows, so the returned future fails with
     * BrokerIdPRuleSetRuntimeException wrapped in a CompletionException. The gateway write runs on
     * the business-operations executor.
     */
    public CompletableFuture<IdentityProvider> fetchAndUpdateDefaultRuleSet(IdentityProvider newIdentityProvider) {
        return getBrokerDefaultAccessPolicy(newIdentityProvider.getTenantId())
                .thenApply(defaultAccessPolicyRuleSetOpt -> {
                    RuleSetMedia defaultAccessPolicyRuleSet = defaultAccessPolicyRuleSetOpt.orElseThrow(() -> {
                        log.error("Got null while trying to fetch ruleset: {}",
                                "default_access_policy_set");
                        return new BrokerIdPRuleSetRuntimeException();
                    });

                    return updateRuleSetWithIdpRule(defaultAccessPolicyRuleSet,
                            getFirstAuthTypeUuid(newIdentityProvider.getIdpAuthTypes()),
                            getIdpOrgNetworkUuid(newIdentityProvider));
                }).thenComposeAsync(defaultAccessPolicyRuleSet ->
                                Optional.ofNullable(defaultAccessPolicyRuleSet)
                                        .map(ruleSet -> accessControlGateway.updateRuleSet(
                                                newIdentityProvider.getTenantId(),
                                                ruleSet.getId(), ruleSet))
                                .orElse(CompletableFuture.completedFuture(null)), executor)
                                .thenCompose(defaultAccessPolicyRuleSet -> CompletableFuture.completedFuture(newIdentityProvider))
                                .exceptionally(error -> {
                                    Throwable cause = ExceptionUtils.cleanseTop(error);
                                    log.error("Exception in Broker Create IdP ({}) API ACS Ruleset operation",
                                            newIdentityProvider.getIdpName(), cause);
                                    throw new BrokerIdPRuleSetRuntimeException();
                                });
    }

    /**
     * Completes with an empty Optional when no rule set has both the name and the tag. If several
     * match, findAny gives no guarantee which one is returned.
     */
    public CompletableFuture<Optional<RuleSetMedia>> getBrokerDefaultAccessPolicy(String tenantId) {
        return authRuleSetFetcher.getRuleSets(tenantId)
                .thenApply(ruleSetList -> ruleSetList.stream()
                                                     .filter(this::isBrokerDefaultPolicy)
                                                     .findAny());
    }

    /**
     * Example: three rules, one with null advice, become two kept rules plus the new rule, three
     * in total. The result is whatever withRules returns for the filtered list.
     */
    public RuleSetMedia updateRuleSetWithIdpRule(RuleSetMedia ruleSetMedia, UUID authTypeUuid, UUID networkId) {

        // Only rules that carry an advice are kept; rules without advice are dropped.
        List<RuleTO> rules;
        rules = ruleSetMedia.getRules().stream()
                .filter(rule -> rule.getAdvice() != null)
                .collect(Collectors.toList());

        /*
         A new "Bring your own IdP" rule is added to the rule set
        */

        rules.add(createBrokerCustomRuleObject(authTypeUuid, networkId));
        return ruleSetMedia.withRules(rules);
    }

    /**
     * The rule matches any action and any resource under a single Equals condition for the network
     * and any device type. Its advice is AUTH with one chain holding only the given auth type,
     * owned by THIRDPARTY. isDefaultIdpRule recognises exactly this shape on delete, so any change
     * here must be mirrored there.
     */
    private RuleTO createBrokerCustomRuleObject(UUID newUuid, UUID networkId) {
        AuthType newAuthType = new AuthType(newUuid, AuthTypeOwner.THIRDPARTY);
        AuthChain newChain = new AuthChain(Collections.singletonList(newAuthType));

        RuleAdvice newRuleAdvice = new RuleAdvice()
                .withAction(ResolutionAction.AUTH)
                .withResolutionTtl(brokerCustomRuleSetResolutionTtlSeconds)
                .withAuthChains(Collections.singletonList(newChain));

        return new RuleTO()
                .withActions(Collections.singletonList("*"))
                .withResources(Collections.singletonList("*"))
                .withConditions(Collections.singletonMap(CONDITION_EQUALS, getConditionsMapForBrokerCustomRule(networkId)))
                .withDisabled(false)
                .withAdvice(newRuleAdvice);
    }

    public UUID getFirstAuthTypeUuid(List<IdpAuthType> authTypes) {
        return getFirstAuthType(authTypes).getAuthTypeUuid();
    }

    /**
     * Throws IllegalStateException for a null or empty list; otherwise the list's order decides
     * which auth type is used.
     */
    public IdpAuthType getFirstAuthType(List<IdpAuthType> authTypes) {
        if (CollectionUtils.isEmpty(authTypes)) {
            throw new IllegalStateException("Auth types can not be empty");
        }

        return authTypes.get(0);
    }

    /**
     * Falls back to DEFAULT_NETWORK_ID for a null or empty list; otherwise the first org network
     * id wins.
     */
    public UUID getIdpOrgNetworkUuid(IdentityProvider identityProvider) {
        if (CollectionUtils.isEmpty(identityProvider.getOrgNetworkIds())) {
           return DEFAULT_NETWORK_ID;
        }

        return identityProvider.getOrgNetworkIds().get(0);
    }

    private boolean isBrokerDefaultPolicy(RuleSetMedia ruleSetMedia) {
        // A null tag never equals APP_ACCESS, so untagged rule sets with this name are skipped.
        return ruleSetMedia.getName().equals("default_access_policy_set") &&
                // The tag check distinguishes rule sets that share the same name.
                Objects.equals(ruleSetMedia.getTag(), APP_ACCESS_RULESET_TAG);
    }

    /**
     * isDefaultIdpRule compares this map with Map.equals, so the keys and the single-element lists
     * must match exactly. For a network id N the map is {fed:orgNetworkId=[N],
     * fed:deviceType=[ANY]}.
     */
    public Map<String, List<String>> getConditionsMapForBrokerCustomRule(UUID networkId) {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        map.put("fed:orgNetworkId", Collections.singletonList(networkId.toString()));
        map.put("fed:deviceType", Collections.singletonList("ANY"));
        return map;
    }

    /**
     * The removal check runs on the executor, and the gateway is called only when it yields a rule
     * set. Both paths complete with the defaultAccessPolicyRuleSet object. After a removal, that
     * object already holds the reduced rules, because removeIdpRuleIfExistsForDefaultPolicy
     * mutates it.
     */
    public CompletableFuture<RuleSetMedia> updateRuleSetIfNeeded(final String tenantId,
                                                                 final IdpAuthType authType,
                                                                 final UUID orgNetworkId,
                                                                 final RuleSetMedia defaultAccessPolicyRuleSet) {
        return CompletableFuture.supplyAsync(() ->
                removeIdpRuleIfExistsForDefaultPolicy(authType, orgNetworkId, defaultAccessPolicyRuleSet), executor)
                .thenComposeAsync(ruleSetWithoutIdpRuleOpt ->
                        ruleSetWithoutIdpRuleOpt.map(ruleSetWithoutIdpRule -> accessControlGateway.updateRuleSet(
                                tenantId, ruleSetWithoutIdpRule.getId(), ruleSetWithoutIdpRule)
                                .thenApply(updatedRuleSet -> {
                                    log.info("Removed rule from rule set '{}'.", defaultAccessPolicyRuleSet.getName());
                                    return defaultAccessPolicyRuleSet;
                                }))
                                .orElseGet(() -> {
                                    log.info("Skipping update of rule set '{}'",
                                            defaultAccessPolicyRuleSet.getName());
                                    return CompletableFuture.completedFuture(defaultAccessPolicyRuleSet);
                                }), executor
                ).exceptionally(cause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                    log.error(
                            "Exception in Broker Delete IdP API: Failed to update default rule set '{}'.",
                            defaultAccessPolicyRuleSet.getName(),
                            causeCleansed);
                    // The instanceof check is applied to the cleansed throwable. An
                    // AuthMethodInUseException therefore reaches the caller as that type (inside a
                    // CompletionException), while every other failure becomes
                    // BrokerIdPRuleSetRuntimeException.
                    if (causeCleansed instanceof AuthMethodInUseException) {
                        throw (AuthMethodInUseException)causeCleansed;
                    } else {
                        throw new BrokerIdPRuleSetRuntimeException();
                    }
                });
    }

    /**
     * Returns empty, leaving the input untouched, in three cases: there are no rules, no rule uses
     * the auth type, or some rule using it is not the generated shape for orgNetworkId. Example:
     * rules [A with another auth type, B generated for this auth type on network N], called with
     * N, keep A and skip B, giving [A].
     */
    @VisibleForTesting
    protected Optional<RuleSetMedia> removeIdpRuleIfExistsForDefaultPolicy(final IdpAuthType authType,
                                                                           final UUID orgNetworkId,
                                                                           final RuleSetMedia defaultAccessPolicyRuleSet) {
        List<RuleTO> rules = defaultAccessPolicyRuleSet.getRules();
        if (CollectionUtils.isEmpty(rules)) {
            return Optional.empty();
        }
        if (!isRuleWithAuthTypePresent(authType, rules)) {
            return Optional.empty();
        }
        // remove default rule to be replaced
        List<RuleTO> updatedRuleSet = new ArrayList<>();
        for (RuleTO rule : rules) {
            if (!isAuthTypePresentInRule(authType, rule)) { // keep as not containing auth type
                updatedRuleSet.add(rule);
                continue;
            }
            if (!isDefaultIdpRule(rule, orgNetworkId)) { // abort if have custom rule
                return Optional.empty();
            }
            // else skip, i.e. have default rule that contains auth type
        }
        // When the generated rule was the only rule, the list would end up empty. It gets a single
        // catch-all rule with no advice or conditions instead. updateRuleSetWithIdpRule would
        // later drop that rule, because it has no advice.
        if (CollectionUtils.isEmpty(updatedRuleSet)) {
            RuleTO defaultRule = new RuleTO()
                    .withActions(Collections.singletonList("*"))
                    .withResources(Collections.singletonList("*"));
            updatedRuleSet.add(defaultRule);
        }
        // This mutates the caller's rule set; the Optional wraps that same instance.
        defaultAccessPolicyRuleSet.setRules(updatedRuleSet);
        return Optional.of(defaultAccessPolicyRuleSet);
    }

    /**
     * Returns false for a rule without advice, and also for advice that fails to convert, since
     * extractRuleAdvice then yields no chains. A match is the IdP's auth type UUID equal to a
     * chain entry's auth type id, ignoring null chains and entries.
     */
    private boolean isAuthTypePresentInRule(final IdpAuthType authType, final RuleTO rule) {
        if (null == rule.getAdvice()) {
            return false;
        }
        return extractRuleAdvice(rule)
                .getAuthChains().stream()
                .filter(Objects::nonNull)
                .anyMatch(chain -> chain.getChainAuthTypes().stream()
                        .filter(Objects::nonNull)
                        .anyMatch(chainAuthType -> authType.getAuthTypeUuid().equals(chainAuthType.getAuthTypeId()))
                );
    }

    /**
     * The caller has already found the auth type in this rule, so a count of exactly one means the
     * single non-null entry is that type. A rule with a second auth type in any chain counts as
     * custom, and so does one whose condition has another network, extra keys or another device
     * type.
     */
    private boolean isDefaultIdpRule(RuleTO rule, final UUID orgNetworkId){
        return CollectionUtils.size(rule.getActions()) == 1   &&
                    rule.getActions().get(0).equals("*") &&
                CollectionUtils.size(rule.getResources()) == 1    &&
                    rule.getResources().get(0).equals("*") &&
                CollectionUtils.size(rule.getConditions()) == 1   &&
                    Objects.equals(rule.getConditions().get(CONDITION_EQUALS), getConditionsMapForBrokerCustomRule(orgNetworkId)) &&
                countAuthTypesInRule(rule) == 1;
    }

    /**
     * A failed conversion is logged and replaced by advice with an empty chain list. Callers then
     * see a rule with no auth types instead of an exception.
     */
    private RuleAdvice extractRuleAdvice(final RuleTO rule) {
        RuleAdvice ruleAdvice = null;
        try {
            ruleAdvice = DatabindCodec.mapper().convertValue(rule.getAdvice(), RuleAdvice.class);
        } catch (Exception e) {
            log.warn("Rule advice for rule '{}' is not a valid RuleAdvice", rule.getName(), e);
        }
        return Optional.ofNullable(ruleAdvice).orElse(new RuleAdvice().withAuthChains(Collections.emptyList()));
    }

    /**
     * Sums the non-null auth types across the non-null chains; for example, chains [[t1, t2],
     * [t3]] give 3. AtomicLong serves as a mutable counter that the lambda can update.
     */
    private int countAuthTypesInRule(final RuleTO rule) {
        if (null == rule.getAdvice()) {
            return 0;
        }
        AtomicLong count = new AtomicLong(0);
        extractRuleAdvice(rule)
                .getAuthChains().stream()
                .filter(Objects::nonNull)
                .forEach(chain -> count.addAndGet(chain.getChainAuthTypes().stream()
                        .filter(Objects::nonNull)
                        .count()));
        return count.intValue();
    }

    @VisibleForTesting
    protected boolean isRuleWithAuthTypePresent(final IdpAuthType authType, List<RuleTO> ruleSetMediaRules) {

        return ruleSetMediaRules.stream()
                .anyMatch(rule -> isAuthTypePresentInRule(authType, rule));
    }

    /**
     * On success the gateway's result is discarded and a completed Void is returned. On failure a
     * warning is logged and the cleansed cause goes to
     * OperationsUtils.handleUnexpectedCommunicationException with the acs label, whose outcome
     * decides how the future ends.
     */
    public CompletableFuture<Void> rollbackRuleSetUpdate(final String tenantId, final RuleSetMedia ruleSet) {
        return accessControlGateway.updateRuleSet(tenantId, ruleSet.getId(), ruleSet)
                .thenCompose(updatedRules -> CompletableFutures.COMPLETED_VOID_FUTURE)
                .exceptionally(innerCause -> {
                    Throwable causeCleansed = ExceptionUtils.cleanseTop(innerCause);
                    log.warn("Adding rule in rule set {} failed during Broker API rollback", ruleSet.getName(), causeCleansed);
                    return OperationsUtils.handleUnexpectedCommunicationException("acs", causeCleansed);
                });
    }
}
