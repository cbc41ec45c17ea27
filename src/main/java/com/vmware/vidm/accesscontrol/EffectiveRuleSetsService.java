/*
 * Works out which rule sets apply to a subject and whether each one applies directly. For a
 * non-user subject it loads the rule sets associated with that subject and marks them all direct.
 * For a user it starts two lookups at once: the rule set ids associated with the user, and the ids
 * associated with groups the user belongs to. Those groups are found by listing the groups that
 * have associations and asking the user-group gateway which of them contain the user. The two id
 * sets are joined and loaded in one call, and a rule set counts as direct only if its id is in the
 * user's own set. Continuations run on the business executor, and gateway failures are mapped to
 * domain exceptions.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.exceptions.InvalidUserException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.UserMembershipDetectionException;
import com.vmware.vidm.accesscontrol.gateway.UserGroupServiceGateway;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class EffectiveRuleSetsService {
    private static final Logger log = LoggerFactory.getLogger(EffectiveRuleSetsService.class);

    private final ContextPassingExecutor executor;
    private final UserGroupServiceGateway userGroupServiceGateway;
    private final RuleSetAssociationDataService ruleSetAssociationDataService;
    private final RuleSetService ruleSetService;

    @Autowired
    public EffectiveRuleSetsService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                    UserGroupServiceGateway userGroupServiceGateway,
                                    RuleSetAssociationDataService ruleSetAssociationDataService,
                                    RuleSetService ruleSetService) {
        this.executor = executor;
        this.userGroupServiceGateway = userGroupServiceGateway;
        this.ruleSetAssociationDataService = ruleSetAssociationDataService;
        this.ruleSetService = ruleSetService;
    }

    /**
     * Returns the ruleSets that belong to a subject.
     *
     * @param tenantId the tenant the subject belongs to
     * @param subjectType the subjects type. i.e. user, group
     * @param subjectId the subjects internal identification (database id)
     * @return Returns the effective set of ruleSets for a subject.
     */
    public CompletableFuture<List<EffectiveRuleSet>> getRuleSets(String tenantId, SubjectType subjectType,
                                                                 UUID subjectId) {
        log.debug("Calculating the effective ruleSets for {} with id {} belonging to tenant {}.", subjectType, subjectId, tenantId);

        // Only SubjectType.user takes the group-aware path, and every other type, such as group,
        // gets its direct associations only.
        return  subjectType == SubjectType.user ? getUserEffectiveRuleSets(tenantId, subjectId) :
                getEffectiveRuleSets(tenantId, subjectType, subjectId);
    }

    private CompletableFuture<List<EffectiveRuleSet>> getUserEffectiveRuleSets(String tenantId, UUID userId) {
       
    	// Both futures are created before combining, so the group chain and the direct lookup run
    	// at the same time, and a failure in either fails the combined result.
    	CompletableFuture<Set<UUID>> ruleSetIdsAssociatedToGroupsUserBelongsTo = getRuleSetIdsAssociatedToGroupsUserBelongsTo(tenantId, userId);
        CompletableFuture<Set<UUID>> ruleSetIdsAssociatedToUser = getRuleSetIdsAssociatedToUser(tenantId, userId);

    		// The pair holds group ids on the left and user ids on the right. getUserRuleSets
    		// takes indirect ids before direct ones, so swapping them would invert the direct
    		// flag.
    		return ruleSetIdsAssociatedToGroupsUserBelongsTo
    				.thenCombineAsync(ruleSetIdsAssociatedToUser, (groupRuleSetIds, userRuleSetIds) -> {
    					log.debug("User RuleSetIds {}, Group RuleSetIds {}", userRuleSetIds, groupRuleSetIds);
    					return Pair.of(groupRuleSetIds, userRuleSetIds);

    				}, executor).thenComposeAsync(pair ->
                                getUserRuleSets(tenantId, userId, pair.getLeft(), pair.getRight()),executor
    				);
    }


    private CompletableFuture<List<EffectiveRuleSet>> getEffectiveRuleSets(String tenantId, SubjectType subjectType,
                                                                           UUID subjectId) {

        // A one-element set, because the data service looks up associations for a set of subjects.
        CompletableFuture<Set<UUID>> directRuleSetIds = ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, subjectType, Sets.newHashSet(subjectId));

        // Loading runs on the executor, but the mapping step is not handed to it. The result keeps
        // the order that the rule set service returns.
        return directRuleSetIds.thenComposeAsync(ruleSetIds -> ruleSetService.getRuleSets(tenantId, ruleSetIds), executor)
                .thenApply(ruleSets -> createEffectiveRuleSets(subjectType.name(), subjectId, ruleSets));
    }

    private List<EffectiveRuleSet> createEffectiveRuleSets(String subjectType, UUID subjectId, List<RuleSet> ruleSets) {
        log.debug("Creating the effective ruleSets for {} {}.", subjectType, subjectId);

        // Every entry is direct here because only the subject's own associations were queried.
        return ruleSets.stream()
                .map(ruleSet -> new EffectiveRuleSet()
                        .withId(ruleSet.getId())
                        .named(ruleSet.getName())
                        .withDescription(ruleSet.getDescription())
                        .directAssociation(true)
                ).toList();
    }

    private CompletableFuture<List<EffectiveRuleSet>> getUserRuleSets(String tenantId, UUID userId, Set<UUID> indirectRuleSetIds,
                                                                      Set<UUID> directRuleSetIds ) {
        log.debug("Finished fetching the direct and indirect ruleSetIds for tenant {}. Now computing the effectiveRuleSets.", tenantId);
        log.debug("Direct ruleSetIds: {} for user {}.", directRuleSetIds, userId);
        log.debug("Indirect ruleSetsIds: {} for user {}.", indirectRuleSetIds, userId);

        // user doesn't belong on any groups or be associated to any policies. No effective ruleSets.
        Set<UUID> allRuleSetIds = Sets.union(directRuleSetIds, indirectRuleSetIds);
        // Sets.union returns a view, not a copy. When both sets are empty, the rule set service is
        // never called.
        if (allRuleSetIds.isEmpty()) return CompletableFuture.completedFuture(Collections.emptyList());

        return ruleSetService.getRuleSets(tenantId, allRuleSetIds)
                .thenApplyAsync(ruleSets -> createUserRuleSets(userId, ruleSets, directRuleSetIds), executor);
    }

    private List<EffectiveRuleSet> createUserRuleSets( UUID userId, List<RuleSet> orderedRuleSets, Set<UUID> directRuleSetIds) {
        log.debug("Creating the ruleSets for user {}.", userId);

        // Example: direct {A} and indirect {A, B} load A and B. A is flagged direct because the
        // user holds it, even though a group also does, and B is flagged indirect. Order follows
        // the list from the rule set service.
        return orderedRuleSets.stream()
                .map(ruleSet -> new EffectiveRuleSet()
                        .withId(ruleSet.getId())
                        .named(ruleSet.getName())
                        .withDescription(ruleSet.getDescription())
                        .directAssociation(directRuleSetIds.contains(ruleSet.getId()))
                ).toList();
    }

    /**
     * The three steps run strictly one after another. Only groups that already carry associations
     * are passed to the gateway, so membership is checked just for those ids.
     */
    private CompletableFuture<Set<UUID>> getRuleSetIdsAssociatedToGroupsUserBelongsTo(String tenantId, UUID userId) {
        // Get the group ids that have ruleSet associations.
        CompletableFuture<Set<UUID>> groupsWithPolicies = ruleSetAssociationDataService.getGroupsWithAssociations(tenantId);

        // Get the groups that the user belongs to that have ruleSet associations.
        CompletableFuture<Set<UUID>> usersBelongingGroups = groupsWithPolicies
                .thenComposeAsync(groupIds -> getUserGroupMembership(tenantId, userId, groupIds), executor);

        // fetch the ruleSet ids associated to those groups.
        return usersBelongingGroups
                .thenComposeAsync( groups -> getRuleSetIdAssociatedToGroups(tenantId, userId, groups), executor);
    }

    private CompletableFuture<Set<UUID>> getRuleSetIdAssociatedToGroups(String tenantId, UUID userId,
                                                                        @Nonnull Set<UUID> groupIds ) {
        // An empty membership, including the case where no group has associations, returns an
        // empty set without another data-service call.
        if (groupIds.isEmpty())  {
            log.debug("No user group membership exists for the user {}.", userId);
            return CompletableFuture.completedFuture(Collections.emptySet());
        }

        log.debug("Found these groupIds {} that the user {} is part of.", groupIds, userId);
        return ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, SubjectType.group, groupIds);
    }

    /**
     * A gateway failure goes through handleException, which always throws, so the returned future
     * fails with the mapped exception rather than completing with a value.
     */
    private CompletableFuture<Set<UUID>> getUserGroupMembership(String tenantId, UUID userId,
                                                                Set<UUID> groupIds) throws InvalidUserException, UserMembershipDetectionException {
        log.debug("Fetching the groups for user {} from tenant {}. Only looking at group with ids {}.", userId, tenantId, groupIds);
        // map lookup failures to domain exceptions.
        return userGroupServiceGateway.getGroupsForUser(tenantId, userId, new ArrayList<>(groupIds))
                .exceptionally(e -> handleException(userId, e));
    }

    private CompletableFuture<Set<UUID>> getRuleSetIdsAssociatedToUser(String tenantId, UUID userId) {
        return ruleSetAssociationDataService.getRuleSetIdsWithAssociationsToSubjects(tenantId, SubjectType.user, Sets.newHashSet(userId));
    }

    /**
     * Classifies the failure after ExceptionUtils.cleanseTop. Not-found becomes
     * InvalidUserException and a communication failure becomes UserMembershipDetectionException,
     * both carrying the user id. Any other runtime exception is rethrown as is, and anything else
     * is wrapped in a CompletionException around the original failure, not the cleansed one. No
     * branch returns normally.
     */
    private Set<UUID> handleException(UUID userId, Throwable failure) {
        final var throwable = ExceptionUtils.cleanseTop(failure);
        if (throwable instanceof SubjectNotFoundException) {
            log.warn("User was not found when trying to compute the effective rule sets.", throwable);
            throw new InvalidUserException(userId.toString());
        } else if (throwable instanceof ServiceCommunicationException) {
            log.warn("Failed to get the user group memebership.", throwable);
            throw new UserMembershipDetectionException(userId.toString());
        } else if (throwable instanceof RuntimeException ex) {
            throw ex;
        } else {
            throw new CompletionException(failure);
        }
    }
}
