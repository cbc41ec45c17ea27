/*
 * Resolves the rule list that applies to a user, OAuth2 client or resource in a tenant. It reads
 * the rules cache first; on a miss, a cache failure or a forced refresh, it builds the list from
 * the enabled rules in the enabled rule sets associated with the subject. A user's rule sets also
 * include those of the user's groups that have associations. Each rebuilt result is written to the
 * cache before it is returned, and a subject that cannot be found yields an empty list. Service
 * tokens use a separate cache keyed by client id, and a client with no rules gets an allow-all
 * rule.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.exceptions.RulesUnsupportedSubjectType;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundException;
import com.vmware.vidm.accesscontrol.gateway.UserGroupServiceGateway;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class EffectiveRulesService {

    private static final Logger log = LoggerFactory.getLogger(EffectiveRulesService.class);

    public static final String MSG_SUBJECT_TYPE_REQUIRED = "effective.rules.required.subject.type";
    public static final String MSG_SUBJECT_ID_REQUIRED = "effective.rules.required.subject.id";

    /**
     * Principal type values read from a token: USER resolves rules for the token subject, SERVICE
     * resolves them for the token's client, and any other value is rejected.
     */
    public static final String SERVICE = "SERVICE";
    public static final String USER = "USER";
    /**
     * Used as both the resources and the actions of the fallback rule given to a client that has
     * no rules of its own.
     */
    protected static final List<String> ALLOW_ALL = List.of("*");


    /**
     * Refresh flag for internal calls, so they read the cache instead of evicting the entry first.
     */
    private static final boolean DO_NOT_REFRESH = false;

    /**
     * Executor on which the async stages of this class run.
     */
    @Autowired
    @Qualifier("businessOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private UserGroupServiceGateway userGroupServiceGateway;

    @Autowired
    private RuleSetAssociationDataService ruleSetAssociationDataService;

    @Autowired
    private RuleSetService ruleSetService;

    /**
     * Holds rules under two kinds of key: the tenant/type/subject key from CacheUtils.getKey and,
     * for service tokens, the tenant/client-id key.
     */
    @Autowired
    private RulesCacheService rulesCacheService;

    @Autowired
    private ServiceConfigProperties serviceConfigProperties;

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    /**
     * Gets the effective rules from the following sources:
     * Rules already stored in cache
     * Rules stored in database
     * if none of these find the effective rules, it will return an empty EffectiveRule object
     *
     * @param tenantId    the tenant is the rules belong to
     * @param subjectType subject's type
     * @param subjectId   subjectId's uuid
     * @return an EffectiveRule object. It will be empty if no effective rule was found
     * @throws RulesUnsupportedSubjectType if the subject type is not handled
     */
    public CompletableFuture<EffectiveRules> getEffectiveRules(final String tenantId,
                                                               @NotNull(message = MSG_SUBJECT_TYPE_REQUIRED) final SubjectType subjectType,
                                                               @NotNull(message = MSG_SUBJECT_ID_REQUIRED) final UUID subjectId,
                                                               final boolean refresh) {

        // The type check throws on the calling thread, so an unsupported type reaches the caller
        // as an exception rather than as a failed future; a group subject, for example, is
        // rejected here.
        if (subjectType != SubjectType.user && subjectType != SubjectType.client && subjectType != SubjectType.resource) {
            log.error("Cannot get effective rules for subject type {}.", subjectType);
            throw new RulesUnsupportedSubjectType(subjectType);
        }
        return CompletableFuture.completedFuture(CacheUtils.getKey(tenantId, subjectType, subjectId))
                .thenComposeAsync(cacheKey -> {
                    // With refresh, the entry is evicted and the lookup is reported as a miss,
                    // which forces a rebuild from the database and a new cache write.
                    if (refresh) {
                        return rulesCacheService.removeRules(cacheKey).thenApply(ignored -> Optional.empty());
                    }
                    return rulesCacheService.getRules(cacheKey);
                }, executor)
                .exceptionally(e->{
                    if(log.isDebugEnabled()) {
                        log.debug("Did not find the rules for user/client/resource in cache. Fetching them from the DB.", e);
                    }
                    else {
                        log.info("Did not find the rules for {} {} in cache. Fetching them from the DB.", subjectType, subjectId);
                    }
                    // ensuring that we always return an empty option so that the new cache get request can be issue
                    return Optional.empty();
                })
                .thenComposeAsync(result ->{
                    // An empty result goes to the database, whether it comes from a real miss, a
                    // refresh or a recovered cache error; a present value is returned as is.
                    if(result.isEmpty()) {
                        log.debug("Did not find the rules for user/client/resource in cache. Fetching them from the DB.");
                        return loadFromDb(tenantId, subjectType, subjectId);
                    }
                    return CompletableFuture.completedFuture(result.get());
                }, executor);
    }

    /**
     * isPrincipleTypeService runs before the future is built, so an unsupported principal type
     * throws on the calling thread. A USER token whose subject is not a UUID fails the returned
     * future through UUID.fromString.
     */
    public CompletableFuture<EffectiveRules> getMyEffectiveRules(final String tenantId,
                                                                 @NotNull(message = MSG_SUBJECT_TYPE_REQUIRED) final AuthToken token) {
        return CompletableFuture.completedFuture(isPrincipleTypeService(token)).thenComposeAsync((isPrincipleTypeService) ->{
            if(Boolean.TRUE.equals(isPrincipleTypeService)){
                return getEffectiveRulesForService(tenantId, token);
            }
            return getEffectiveRules(tenantId, SubjectType.user, UUID.fromString(token.getSubject()), DO_NOT_REFRESH);
        }, executor);
    }

    /**
     * Compares the principal type case-sensitively: "USER" gives false, "SERVICE" gives true, and
     * any other value, such as "user", raises RulesUnsupportedSubjectType.
     */
    private boolean isPrincipleTypeService(AuthToken token) {
        if(token.getPrincipalType().equals(USER)){
            return false;
        } else if(token.getPrincipalType().equals(SERVICE)){
            return true;
        } else{
            throw new RulesUnsupportedSubjectType(token.getPrincipalType());
        }
    }

    /**
     * Service rules are cached under the token's client id, apart from the entry keyed by the
     * client's UUID. On a miss, it resolves the client id to the client UUID and fetches the
     * client's rules through getEffectiveRules, which has its own cache. It then adds an allow-all
     * rule if that list is empty and stores the result under the client-id key. A cache read error
     * is treated as a miss.
     */
    private CompletableFuture<EffectiveRules> getEffectiveRulesForService(String tenantId, AuthToken token) {
        return CompletableFuture.completedFuture(
                CacheUtils.getRulesCacheKeyForClientId(tenantId, token.getClientId()))
                .thenComposeAsync(rulesCacheService::getRules, executor)
                .exceptionally(e -> {
                    log.debug("Exception while fetching rules from client cache.", ExceptionUtils.cleanseTop(e));
                    return Optional.empty();
                })
                .thenComposeAsync(result -> {
                    if(result.isEmpty()){
                        log.debug("Did not find the rules in client cache. Fetching them using getEffectiveRules");
                        return getOAuth2ClientUuid(tenantId, token).thenComposeAsync(clientUuid -> {
                            log.debug("Identified subjectId: {} for client", clientUuid);
                            return getEffectiveRules(tenantId, SubjectType.client, clientUuid, DO_NOT_REFRESH);
                        }, executor)
                                .thenApply(rules -> {
                                    // The rule is added to the returned list in place. By this
                                    // step, getEffectiveRules has already completed its write of
                                    // the subject-keyed entry; only the client-id entry written
                                    // next is stored after the addition.
                                    if (rules.getRules().isEmpty()) {
                                        log.debug("Effective rules empty for client. Returning all access rules");
                                        Rule allowAllRule = ruleSetService.aRule().withResources(ALLOW_ALL).withActions(ALLOW_ALL);
                                        rules.getRules().add(allowAllRule);
                                    }
                                    return rules;
                                })
                                .thenComposeAsync(rules ->  addToCacheBeforeReturningResult(rules,
                                        CacheUtils.getRulesCacheKeyForClientId(tenantId, token.getClientId())), executor);
                    }
                    log.debug("Fetched rules from client cache.");
                    return CompletableFuture.completedFuture(result.get());
                }, executor);
    }

    /**
     * Reads the client id on the executor, looks the client up in the tenant hierarchy, and keeps
     * only its UUID; a lookup failure fails the returned future.
     */
    private CompletableFuture<UUID> getOAuth2ClientUuid(String tenantId, AuthToken token) {
        return CompletableFuture.supplyAsync(token::getClientId, executor)
                .thenComposeAsync(clientId -> oAuth2ClientService.getOAuth2ClientInTenantHierarchy(tenantId, clientId),
                        executor)
                .thenApply(OAuth2Client::getUuid);
    }

    /**
     * Load the effective rules from the db.
     * @return effective rules
     */
    private CompletableFuture<EffectiveRules> loadFromDb(final String tenantId,
                                                         @NotNull(message = MSG_SUBJECT_TYPE_REQUIRED) final SubjectType subjectType,
                                                         @NotNull(message = MSG_SUBJECT_ID_REQUIRED) final UUID subjectId) {
        // Users also get rules through group membership, while clients and resources get them only
        // through direct associations. getEffectiveRules admits only these three types, so the
        // default branch is not reached from it.
        switch (subjectType) {
            case user:
                return getEffectiveRulesForUser(tenantId, subjectId);
            case client:
            case resource:
                return getEffectiveRulesForSubject(tenantId, subjectType, subjectId);
            default:
                throw new RulesUnsupportedSubjectType(subjectType);
        }
    }


    /**
     * Looks up the rule set ids associated directly with this subject, loads those rule sets,
     * flattens them into effective rules and caches the result. Any failure in the chain goes to
     * handleSubjectNotFound, where a SubjectNotFoundException yields an empty rule list that is
     * not cached.
     */
    private CompletableFuture<EffectiveRules> getEffectiveRulesForSubject(String tenantId, SubjectType subjectType, UUID subjectId) {
        return ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, subjectType, Sets.newHashSet(subjectId))
                .thenComposeAsync(ruleSetIds -> ruleSetService.getRuleSets(tenantId, ruleSetIds), executor)
                .thenComposeAsync(ruleSets -> {
                    final EffectiveRules rules = fromRuleSet(tenantId, subjectType, subjectId, ruleSets);
                    return addToCacheBeforeReturningResult(rules, CacheUtils.getKey(tenantId, subjectType, subjectId));
                }, executor)
                .exceptionally(e -> handleSubjectNotFound(e, fromRuleSet(tenantId, subjectType, subjectId, new ArrayList<>())));
    }

    /**
     * gets the effective rules from rules associated with the user and the groups or direct user association
     * @return EffectiveRules
     */
    private CompletableFuture<EffectiveRules> getEffectiveRulesForUser(String tenantId, @NotNull(message = MSG_SUBJECT_ID_REQUIRED) UUID subjectId) {
        // Starts from the groups that have any rule set association in the tenant and passes only
        // those group ids to the user-group service with the user id. The rule set ids for the
        // user and for the returned groups are then merged, loaded, flattened and cached. Example:
        // if G1 and G2 have associations and the gateway returns G2, rule sets come from the
        // user's direct associations plus G2's.
        return ruleSetAssociationDataService.getGroupsWithAssociations(tenantId)
                .thenComposeAsync(groupIds -> userGroupServiceGateway.getGroupsForUser(tenantId, subjectId, new ArrayList<>(groupIds)), executor)
                .thenComposeAsync(groups -> getRulesSetIdsAssociatedTo(tenantId, subjectId, groups), executor)
                .thenComposeAsync(ruleSetIds -> ruleSetService.getRuleSets(tenantId, ruleSetIds), executor)
                .thenComposeAsync((ruleSets) -> {
                    final EffectiveRules rules = fromRuleSet(tenantId, SubjectType.user, subjectId, ruleSets);
                    return addToCacheBeforeReturningResult(rules, CacheUtils.getKey(tenantId, SubjectType.user, subjectId));
                }, executor)
                .exceptionally(e -> handleSubjectNotFound(e, fromRuleSet(tenantId, SubjectType.user, subjectId, new ArrayList<>())));
    }

    /**
     * Gets the rule sets ids that are associated in any way to the user, this includes rules that are directly associated
     * and the rules associated to the groups that the user is a member of.
     * @return Rule set ids
     */
    private CompletableFuture<Set<UUID>> getRulesSetIdsAssociatedTo(String tenantId, UUID userId, Set<UUID> groupIds) {
        // Both association lookups are issued immediately rather than one after the other.
        // Sets.union merges the two id sets, so a rule set associated with both the user and one
        // of the user's groups is loaded once.
        return ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, SubjectType.user, Sets.newHashSet(userId))
                .thenCombineAsync(ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, SubjectType.group, groupIds), Sets::union, executor);
    }

    /**
     * Stores the rules with the configured time to live. A failed cache write is logged and
     * swallowed, so the caller still gets the rules it passed in, and a later lookup misses and
     * rebuilds them.
     */
    private CompletableFuture<EffectiveRules> addToCacheBeforeReturningResult(EffectiveRules rules, String cacheKey){
        return rulesCacheService.putRules(cacheKey, rules, serviceConfigProperties.getCachedRulesTimeToLiveInSeconds())
                .exceptionally(e-> {
                    log.error("Could not save the rules to the cache", e);
                    return null;
                }).thenApply(ignored -> rules);
    }

    /**
     * Convert rule set to effective rules
     * @return EffectiveRules
     */
    private EffectiveRules fromRuleSet(String tenantId, SubjectType subjectType, UUID subjectId, List<RuleSet> ruleSets) {
        return fromRules(tenantId, subjectType, subjectId, fromRuleSets(ruleSets));
    }

    /**
     * Stamps the result with the current wall-clock time, in epoch milliseconds, as its effective
     * time.
     */
    private EffectiveRules fromRules(String tenantId, SubjectType subjectType, UUID sujectId, List<Rule> ruleSets) {
        return new EffectiveRules().withTenantId(tenantId)
                .withSubjectType(subjectType).withSubjectId(sujectId).withRules(ruleSets)
                .withEffectiveTime(now());
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Convert rule sets to rules,
     * Rules in disabled rule set will be ignored
     * Disabled rules in rule sets will be ignored
     * @return list of rules
     */
    private List<Rule> fromRuleSets(List<RuleSet> ruleSets) {
        // Skips rule sets that are disabled or have a null rule list, then skips disabled rules
        // inside the rest, keeping their order. Example: a disabled set with three rules and an
        // enabled set with rules A (enabled) and B (disabled) give [A]. An empty input gives an
        // empty list.
        return ruleSets.stream()
                .filter(ruleSet ->
                        ruleSet.getRules() != null &&
                        !ruleSet.isDisabled())
                .flatMap(ruleSet ->
                        ruleSet.getRules().stream()
                                .filter(rules -> !rules.isDisabled())
                )
                .collect(Collectors.toList());
    }

    /**
     * Handle subject not found exception
     * @return EffectiveRules
     */
    private EffectiveRules handleSubjectNotFound(Throwable failure, EffectiveRules emptyRules) {
        // Only a SubjectNotFoundException, as returned by cleanseTop, is turned into the supplied
        // empty rules. Any other runtime exception is rethrown as found, and a checked one is
        // wrapped in a CompletionException around the original failure, so the returned future
        // still fails.
        Throwable throwable = ExceptionUtils.cleanseTop(failure);
        if (throwable instanceof SubjectNotFoundException) {
            log.warn("subject not found", throwable);
            return emptyRules;
        }

        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new CompletionException(failure);
    }


}
