/*
 * Creates or updates a just-in-time user from a JitUserInfo and returns the user's id through a
 * CompletableFuture chain. The chain maps attribute aliases to definitions and looks up an
 * existing user by id, external id, then username and domain. It fills a fresh User entity,
 * resolves or accepts a directory resolution that must be of JIT type, and saves the user. It then
 * brings the user's group memberships and admin rule set associations into line with the incoming
 * info. Several steps block with join inside the chain. A newly created user without an access
 * internal id also gets outbound provisioning calculations started for every qualifying
 * provisioning config.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobProducer;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService.Resolution;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.MembershipDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningConfigDataService;
import com.vmware.vidm.usergroup.exceptions.CalculationOneUserException;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.JitGroupInfo;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryTypeIncompatibleException;
import com.vmware.vidm.usergroup.model.exceptions.jit.JitRuleSetException;

import jakarta.annotation.Nullable;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.vmware.vidm.common.async.CompletableFutures.COMPLETED_VOID_FUTURE;
import static com.vmware.vidm.common.exception.util.ExceptionUtils.cleanseTop;
import static com.vmware.vidm.usergroup.model.business.DirectoryType.JIT;
import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;
import static java.util.Optional.empty;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

@Service
public class JitUserServiceImpl implements JitUserService {

    /**
     * These alias keys are used in both the value map built in fillUserEntityFromUserInfo and the
     * definition map built in setCustomAttributesToAliasMap; an attribute is produced only when
     * the same alias appears in both.
     */
    protected static final String ALIAS_HAS_RULE_SET = "hasRuleSet";
    protected static final String ALIAS_ACCESS_INTERNAL_USER_ID = "accessInternalUserId";

    /**
     * Maps the SCIM names of the only two extension attributes JIT handling accepts to the alias
     * under which their definitions are added to the per-request definition map.
     */
    private static final Map<String, String> JIT_ALLOWED_EXTENSION_ATTRIBUTES = Map.of(
            "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:" + ALIAS_HAS_RULE_SET, ALIAS_HAS_RULE_SET,
            "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId",
            ALIAS_ACCESS_INTERNAL_USER_ID);

    private static final Logger log = LoggerFactory.getLogger(JitUserServiceImpl.class);
    /**
     * An empty client id, passed both to the directory resolver and to groupService.save when a
     * group is created.
     */
    private static final Optional<String> NO_CLIENT_ID = Optional.empty();
    /**
     * Exact key read from the attribute map in fillUserEntityFromUserInfo; getExternalId matches
     * this same alias ignoring case.
     */
    private static final String ALIAS_EXTERNAL_ID = "ExternalId";
    private static final String ALIAS_DISPLAY_NAME = "displayName";
    private static final String ALIAS_ACTIVE = "active";
    /**
     * A null resolution, which tells createOrUpdateJitUser to ask the directory resolver instead
     * of using a caller-supplied one.
     */
    private static final Resolution NO_RESOLUTION = null;

    private final UserService userService;
    private final UserDataService userDataService;
    private final MembershipDataService membershipDataService;
    private final GroupDataService groupDataService;
    private final GroupService groupService;
    private final EntityFactory entityFactory;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    private final DirectoryDomainResolverService directoryDomainResolverService;
    private final RuleSetAssociationService ruleSetAssociationService;
    /**
     * Evaluation and publish producers are run in that order for each provisioning job key, see
     * applyOutboundCalculationProvision.
     */
    private final CalculationJobProducer evaluationCalculationJobProducer;
    private final CalculationJobProducer publishCalculationJobProducer;
    private final ProvisioningConfigDataService provisioningConfigDataService;
    private final RuleSetService ruleSetService;
    /**
     * Runs the initial alias-map step and the provisioning key building and logging steps.
     */
    private final ContextPassingExecutor executor;


    public JitUserServiceImpl(
            UserService userService, UserDataService userDataService,
            MembershipDataService membershipDataService, GroupDataService groupDataService,
            GroupService groupService, EntityFactory entityFactory,
            AttributeDefinitionAliasService attributeDefinitionAliasService,
            DirectoryDomainResolverService directoryDomainResolverService,
            RuleSetAssociationService ruleSetAssociationService,
            @Qualifier("calculationJobProducer@prov-eval") CalculationJobProducer evaluationCalculationJobProducer,
            @Qualifier("calculationJobProducer@prov-publish") CalculationJobProducer publishCalculationJobProducer,
            ProvisioningConfigDataService provisioningConfigDataService,
            RuleSetService ruleSetService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.userDataService = userDataService;
        this.membershipDataService = membershipDataService;
        this.groupDataService = groupDataService;
        this.groupService = groupService;
        this.userService = userService;
        this.entityFactory = entityFactory;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.directoryDomainResolverService = directoryDomainResolverService;
        this.ruleSetAssociationService = ruleSetAssociationService;
        this.evaluationCalculationJobProducer = evaluationCalculationJobProducer;
        this.publishCalculationJobProducer = publishCalculationJobProducer;
        this.provisioningConfigDataService = provisioningConfigDataService;
        this.ruleSetService = ruleSetService;
        this.executor = executor;
    }

    /**
     * Normal entry point: logs the identifying fields and passes no resolution, so the directory
     * and domain are resolved from the user being built.
     */
    @Override
    public CompletableFuture<UUID> processJitUser( String tenantId,
                                                          JitUserInfo userInfo,
                                                          List<AttributeAlias> attributeAliases) {
        log.info("Creating or Updating user for User ID {}, Username {}, ExternalId {}, Domain {}",
                userInfo.getId(), userInfo.getUserName(), getExternalId(userInfo), userInfo.getDomain());

        return createOrUpdateJitUser(tenantId, userInfo, attributeAliases, NO_RESOLUTION);
    }

    /**
     * Migration entry point: the caller's resolution is used as is and the resolver is skipped,
     * but the resolution still has to point at a JIT directory.
     */
    @Override
    public CompletableFuture<UUID> processJitUserForMigration(String tenantId,
                                                                     JitUserInfo userInfo,
                                                                     List<AttributeAlias> attributeAliases,
                                                                     Resolution resolution) {
        return createOrUpdateJitUser(tenantId, userInfo, attributeAliases, resolution);
    }

    /**
     * Builds the alias-to-definition map on the executor; Collectors.toMap fails the future with
     * IllegalStateException if two aliases share a name. Tenant extension definitions are then put
     * into that same map, replacing any provided alias of the same name. After the lookup, fill,
     * resolve, validate and save steps, rule sets are reconciled. Outbound provisioning runs only
     * when no existing user was found and getAccessInternalUserId is null, and the returned id is
     * the one produced by setJitUserRuleSets.
     */
    private CompletableFuture<UUID> createOrUpdateJitUser(String tenantId,
                                                                 JitUserInfo userInfo,
                                                                 List<AttributeAlias> attributeAliases,
                                                                 @Nullable Resolution providedResolution) {
        return CompletableFuture.supplyAsync(() ->
                        attributeAliases
                                .stream()
                                .collect(toMap(AttributeAlias::getName, AttributeAlias::getAttributeDefinition)),
                executor)
                .thenCompose(userInfoAliasToAttributeDefinitionMap ->
                        setCustomAttributesToAliasMap(userInfoAliasToAttributeDefinitionMap, tenantId)
                                .thenCompose(ignored -> findUser(tenantId, userInfo))
                                .thenCompose(existingUser ->
                                        completedFuture(entityFactory.createUser().withTenantId(tenantId))
                                                .thenCompose(userToCreateOrUpdate -> {
                                                    // A new entity is filled rather than the found one,
                                                    // and it takes the existing user's id when one was
                                                    // found, so the save updates that user.
                                                    fillUserEntityFromUserInfo(userToCreateOrUpdate,
                                                            existingUser,
                                                            userInfo,
                                                            userInfoAliasToAttributeDefinitionMap);
                                                    // A caller-supplied resolution takes priority;
                                                    // otherwise the resolver works from the newly filled
                                                    // entity and the existing user, if any.
                                                    return Optional.ofNullable(providedResolution)
                                                            .map(CompletableFuture::completedFuture)
                                                            .orElseGet(() -> directoryDomainResolverService
                                                                    .resolveDirectoryAndDomain(
                                                                            userToCreateOrUpdate,
                                                                            existingUser,
                                                                            NO_CLIENT_ID
                                                                    )).thenCompose(resolution -> {
                                                                // Throws inside the composition when the directory
                                                                // is not JIT, so the future fails before anything is
                                                                // saved.
                                                                validateDomainAndDirectory(resolution);
                                                                // Saves the user and synchronises its group
                                                                // memberships before the rule set step runs.
                                                                return saveOrUpdate(userToCreateOrUpdate,
                                                                        existingUser,
                                                                        resolution,
                                                                        userInfo.getGroups());
                                                            });
                                                })
                                                .thenCompose(user ->  setJitUserRuleSets(tenantId, userInfo, user)
                                                        .thenCompose(userId -> existingUser.isEmpty() && userInfo.getAccessInternalUserId() == null
                                                            ? triggerOutboundProvisioning(user).thenApply(ignored -> userId)
                                                            : completedFuture(userId))
                                                )
                                ));
    }

    /**
     * Fetches each requested rule set and joins it first, so a failing lookup throws before any
     * association is added or removed. CollectionUtils treats a null list as empty here.
     */
    private CompletableFuture<UUID> setJitUserRuleSets(String tenantId, JitUserInfo userInfo, User user) {
        if (CollectionUtils.isNotEmpty(userInfo.getAdminRuleSetIds())) {
            userInfo.getAdminRuleSetIds().forEach(ruleSetId -> ruleSetService.getRuleSet(tenantId, ruleSetId).join());
        }

        // Associations change only when the ids contain at least one non-null value; a null list
        // or a list of only nulls leaves existing associations untouched and just returns the user
        // id.
        return Optional.ofNullable(userInfo.getAdminRuleSetIds())
                .filter(adminRulesetIds -> !CollectionUtils.isEmpty(
                        adminRulesetIds.stream().filter(Objects::nonNull).collect(toSet())
                ))
                .map(adminRulesetIds -> updateAcsRuleset(tenantId, adminRulesetIds, user.getId()))
                .orElseGet(() -> completedFuture(user.getId()));
    }

    /**
     * Removes existing associations not in the new set, then adds the missing ones. Example:
     * existing [A, B] and new {B, C} delete A and then add C; existing [A, B] and new {B} delete A
     * and add nothing. The result is always the user id.
     */
    private CompletableFuture<UUID> updateAcsRuleset(String tenantId,
                                                            Set<UUID> newRuleSetIds,
                                                            UUID userId) {
        return getExistingRuleSetsIds(tenantId, userId)
                .thenCompose(existingRuleSetsIds -> removeRuleSetsAssociations(
                        tenantId, userId, existingRuleSetsIds, newRuleSetIds).thenCompose(voidVal -> {
                    // Compares against the list read before the removals, which is valid because
                    // removal only drops ids that are not among the new ones. The add step is
                    // skipped when every new id is already associated.
                    if (newRuleSetIds != null &&
                            (CollectionUtils.isEmpty(existingRuleSetsIds) ||
                                    !new HashSet<>(existingRuleSetsIds).containsAll(newRuleSetIds)
                            )) {
                        return associateUserToRuleSet(tenantId, userId, existingRuleSetsIds, newRuleSetIds)
                                .thenApply(list -> userId);
                    }
                    return completedFuture(userId);
                }));
    }

    /**
     * Reads the user's current rule set ids; a null response yields an empty list. A not-found
     * error, after cleanseTop unwraps it, also counts as no associations. Any other failure is
     * logged and rethrown as JitRuleSetException.
     */
    private CompletableFuture<List<UUID>> getExistingRuleSetsIds(String tenantId, UUID userId) {
        return ruleSetAssociationService.getRuleSetsAssociations(tenantId, SubjectType.user, userId).thenApply(
                existingRuleSets -> Optional.ofNullable(existingRuleSets)
                        .map(ruleSets -> ruleSets.getAssociations()
                                .stream()
                                .map(SubjectRuleSetAssociation::getRuleSetId)
                                .collect(toList()))
                        .orElse(Collections.emptyList()))
                .exceptionally(throwable -> {
                            var cause = cleanseTop(throwable);
                            if (cause instanceof ScNotFoundException) {
                                return Collections.emptyList();
                            } else {
                                log.error("Getting the rulesets for userId {} failed with exception {}",
                                        userId, throwable);
                                throw new JitRuleSetException(throwable);
                            }
                        }
                );
    }

    /**
     * Mutates the given map by adding each tenant user attribute definition whose SCIM name is in
     * JIT_ALLOWED_EXTENSION_ATTRIBUTES, keyed by its alias. Without such a definition, the values
     * later set under that alias are never stored as attributes.
     */
    private CompletableFuture<Void> setCustomAttributesToAliasMap(Map<String, AttributeDefinition> aliasToAttributeDefinitionMap,
                                                                        String tenantId) {
        return attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId)
                .thenAccept(attributeDefinitions -> attributeDefinitions
                        .stream()
                        .filter(attributeDefinition -> JIT_ALLOWED_EXTENSION_ATTRIBUTES
                                .containsKey(attributeDefinition.getScimAttributeName()))
                        .forEach(attributeDefinition -> aliasToAttributeDefinitionMap.put(
                                JIT_ALLOWED_EXTENSION_ATTRIBUTES.get(attributeDefinition.getScimAttributeName()), attributeDefinition))
                );
    }

    /**
     * A null existing list is a no-op. Otherwise the removal set is existing minus excluded; for
     * example [A, B, C] minus {B} deletes A and C.
     */
    private CompletableFuture<Void> removeRuleSetsAssociations(String tenantId,
                                                                     UUID userId,
                                                                     List<UUID> existingRuleSetsIds,
                                                                     Set<UUID> ruleSetIdToExclude) {
        if (existingRuleSetsIds == null) {
            return COMPLETED_VOID_FUTURE;
        }
        final Set<UUID> ruleSetIdsForRemoval = new HashSet<>(existingRuleSetsIds);
        ruleSetIdsForRemoval.removeAll(ruleSetIdToExclude);
        if (ruleSetIdsForRemoval.isEmpty()) {
            return completedFuture(null);
        }
        log.debug("Removing all the rule sets associations except '{}' for userId '{}' of tenantId '{}'",
                ruleSetIdToExclude, userId, tenantId);
        // Deletions run concurrently and are all awaited; if any fails, the combined failure is
        // logged and rethrown as JitRuleSetException.
        return CompletableFuture.allOf(ruleSetIdsForRemoval
                .stream().map(existingRuleSetId -> ruleSetAssociationService
                        .deleteAssociation(tenantId, existingRuleSetId, SubjectType.user, userId))
                .toArray(CompletableFuture[]::new)).exceptionally(throwable -> {
                    log.error("Deleting rulesets for userId {} failed with exception {}", userId, throwable);
                    throw new JitRuleSetException(throwable);
                });
    }

    /**
     * Adds only new ids not already associated, skipping null, and runs the additions
     * concurrently. It returns the added ids once all have completed, in HashSet iteration order.
     * A failed addition fails the returned future, because allOf completes exceptionally and the
     * join step is skipped.
     */
    private CompletableFuture<List<UUID>> associateUserToRuleSet(String tenantId,
                                                                        UUID userId,
                                                                        List<UUID> existingRuleSetsIds,
                                                                        Set<UUID> newRuleSetIds) {
        log.debug("Associating rulesetIds {} to userId {} from tenantId {}", newRuleSetIds, userId, tenantId);
        final Set<UUID> ruleSetsToAdd = new HashSet<>(newRuleSetIds);
        if (!CollectionUtils.isEmpty(existingRuleSetsIds)) {
            existingRuleSetsIds.forEach(ruleSetsToAdd::remove);
        }
        final List<CompletableFuture<UUID>> associationFutures = ruleSetsToAdd
                .stream()
                .filter(Objects::nonNull)
                .map(newRuleSetId -> ruleSetAssociationService
                        .addAssociation(tenantId, newRuleSetId, SubjectType.user, userId)
                        .thenApply(v-> newRuleSetId))
                .toList();
        return CompletableFuture.allOf(associationFutures.toArray(new CompletableFuture[0]))
                .thenApply(v-> associationFutures.stream().map(CompletableFuture::join).collect(toList()));
    }

    /**
     * Blocks on the save, so a save failure is thrown from join into the calling lambda and fails
     * the whole chain. Group memberships are then updated synchronously with the saved user, which
     * carries the internal id they need, and the already completed save future is returned.
     */
    private CompletableFuture<User> saveOrUpdate(User userToCreateOrUpdate,
                                                        Optional<User> existingUser,
                                                        Resolution resolution,
                                                        List<JitGroupInfo> groups) {
        var jitUser = userService.saveOrUpdateJitUser(userToCreateOrUpdate, existingUser, resolution);
        saveOrUpdateGroupMembershipsForUser(jitUser.join(), groups);
        return jitUser;
    }

    /**
     * The publish calculation starts only after the evaluation calculation future completes
     * normally for the same job key and user internal id.
     */
    private CompletableFuture<Void> applyOutboundCalculationProvision(CalculationJobKey calculationJobKey,
                                                                      Long userInternalId) {
        return evaluationCalculationJobProducer.startUserCalculation(calculationJobKey, userInternalId)
                .thenCompose(ignored ->
                        publishCalculationJobProducer.startUserCalculation(calculationJobKey, userInternalId));
    }


    /**
     * A config qualifies only if it is internal, not disabled and has a resource selection that
     * includes the directory; a null selection disqualifies it.
     */
    private boolean allowOutboundJitProvision(ProvisioningConfig provisioningConfig) {
        return provisioningConfig.isInternal()
                && !provisioningConfig.isDisabled()
                && provisioningConfig.getResourceSelection() != null
                && provisioningConfig.getResourceSelection().isIncludeVcsDirectory();
    }

    /**
     * Builds one job key per qualifying config from the tenant id and the config id as a string,
     * runs evaluation then publish for each, and logs completion. A config list with no qualifying
     * entries finishes straight after the log.
     */
    private CompletableFuture<Void> triggerOutboundProvisioning(User user) {
        return provisioningConfigDataService.getAll(user.getTenantId())
                .thenApplyAsync(provisioningConfigs -> {
                    if (log.isDebugEnabled()) {
                        log.debug("Start JitProvision for user {} to {} number of downStream systems", user.getId(), provisioningConfigs.size());
                    }

                    return provisioningConfigs.stream()
                            .filter(this::allowOutboundJitProvision)
                            .map(provisioningConfig ->
                                    new CalculationJobKey(user.getTenantId(), provisioningConfig.getId().toString()))
                            .collect(toList());
                }, executor)
                .thenCompose(calculationJobKeys ->
                        CompletableFutures.allOf(calculationJobKeys.stream()
                                .map(calculationJobKey -> applyOutboundCalculationProvision(calculationJobKey, user.getInternalId()))
                                .collect(Collectors.toList())
                        ))
                .thenRunAsync(() -> {
                    log.info("Finish up JIT user provision. tenant={}, internalId={}, id={}", user.getTenantId(),
                            user.getInternalId(), user.getId());
                }, executor)
                .exceptionally(exception -> {
                    // The handler covers every earlier stage, including the config fetch and the
                    // completion log. A CalculationOneUserException is logged and swallowed, so
                    // the user creation still succeeds. Any other error is wrapped in a new
                    // CalculationOneUserException and fails the user creation future.
                    var throwable = cleanseTop(exception);
                    if (throwable instanceof CalculationOneUserException) {
                        log.error("Fail to provision JIT User. error={}", exception.getMessage());

                    } else {
                        throw new CalculationOneUserException("Runtime exception during provision JIT user",
                                exception);
                    }

                    return null;
                });
    }

    /**
     * Rejects any resolution whose directory type is not JIT, logging the domain and directory
     * that were found.
     */
    private void validateDomainAndDirectory(Resolution resolution) {
        if (!JIT.equals(resolution.getDirectory().getType())) {
            log.warn("JIT user cannot be associated with non-JIT directory, while the Directory discovered by domain '{}' was [uuid='{}', type='{}']",
                    resolution.getDomain(), resolution.getDirectory().getId(),  resolution.getDirectory().getType());
            throw DirectoryTypeIncompatibleException.withJitTypeExpected();
        }
    }

    /**
     * Tries the id, then the external id, then username plus domain. The first present result
     * wins, and each later lookup runs only when the earlier ones found nothing.
     */
    private CompletableFuture<Optional<User>> findUser(String tenantId, JitUserInfo userInfo) {
        return findUserById(tenantId, userInfo.getId())
                .thenCompose(existingUser -> {
                    if (existingUser.isPresent()) {
                        return completedFuture(existingUser);
                    }
                    return findUserByExternalId(tenantId, getExternalId(userInfo))
                            .thenCompose(foundUser -> {
                                if (foundUser.isPresent()) {
                                    return completedFuture(foundUser);
                                }
                                return findUserByUsernameAndDomain(tenantId, userInfo.getUserName(), userInfo.getDomain());
                            });
                });
    }

    /**
     * A null id skips the data store and counts as not found.
     */
    private CompletableFuture<Optional<User>> findUserById(String tenantId, UUID userId) {
        return userId == null
                ? completedFuture(empty())
                : userDataService.get(tenantId, userId);
    }

    /**
     * A null external id, meaning no attribute key matched, counts as not found.
     */
    private CompletableFuture<Optional<User>> findUserByExternalId(String tenantId, String externalId) {
        return externalId == null
                ? completedFuture(empty())
                : userDataService.getByExternalId(tenantId, externalId);
    }

    /**
     * Both username and domain are required for this lookup; if either is null it counts as not
     * found.
     */
    private CompletableFuture<Optional<User>> findUserByUsernameAndDomain(String tenantId,
                                                                                 String username,
                                                                                 String domain) {
        return username != null && domain != null
                ? userDataService.getByUsernameAndDomain(tenantId, username, domain)
                : completedFuture(empty());
    }

    /**
     * Builds an alias-to-value map from the incoming attributes, then overwrites hasRuleSet and
     * active, which is always the string true, and sets the access internal id when one resolves.
     * These later puts replace incoming attributes with the same alias. Display name and external
     * id are read from the map by exact key. The id comes from the existing user, or otherwise
     * from userInfo, and may be null.
     */
    private void fillUserEntityFromUserInfo(User user,
                                                Optional<User> existingUser,
                                                JitUserInfo userInfo,
                                                Map<String, AttributeDefinition> userInfoAliasToAttributeDefinitionMap) {
        if (existingUser.isPresent()) {
            log.info("Found existing user for User ID {}, Username {}, Domain {}", userInfo.getId(),
                    userInfo.getUserName(), userInfo.getDomain());
        }
        final Map<String, String> userInfoAliasToValueMap = new HashMap<>();
        userInfoAliasToValueMap.putAll(userInfo.getAttributes());
        userInfoAliasToValueMap.put(ALIAS_HAS_RULE_SET, hasRuleSet(userInfo));
        userInfoAliasToValueMap.put(ALIAS_ACTIVE, String.valueOf(true));
        resolveAccessInternalId(existingUser, userInfo.getAccessInternalUserId())
                        .ifPresent(val -> userInfoAliasToValueMap.put(ALIAS_ACCESS_INTERNAL_USER_ID, val));
        final String displayName = userInfoAliasToValueMap.get(ALIAS_DISPLAY_NAME);
        final String externalId = userInfoAliasToValueMap.get(ALIAS_EXTERNAL_ID);
        final List<UserAttribute> userAttributes = convertToUserAttributes(userInfoAliasToValueMap, userInfoAliasToAttributeDefinitionMap);

        existingUser.ifPresentOrElse(value -> user.setId(value.getId()), () -> user.setId(userInfo.getId()));
        // The last login time is taken as seconds since the Unix epoch, so 90 becomes an instant
        // 90 seconds after the epoch; null stays null.
        user.withUsername(userInfo.getUserName())
                .withDomain(userInfo.getDomain())
                .withDisplayName(displayName)
                .withExternalId(externalId)
                .withLastLoginTime(userInfo.getLastLoginTime() == null
                        ? null : Timestamp.from(Instant.ofEpochSecond(userInfo.getLastLoginTime())))
                .withAttributes(userAttributes);
    }

    /**
     * A positive incoming id wins and is turned into a string, for example 42 becomes 42 as text.
     * Null, zero or a negative value falls back to the first attribute of the existing user with
     * the access internalUserId SCIM name, using its single value. With neither, the result is
     * empty and no value is put.
     */
    protected Optional<String> resolveAccessInternalId(Optional<User> existingUser, Integer accessInternalUserId) {
     return Optional.ofNullable(accessInternalUserId)
                .filter(internalId -> internalId > 0)
                .map(String::valueOf)
                .or(() -> existingUser.map(User::getAttributes)
                        .orElse(Collections.emptyList())
                        .stream()
                        .filter(attr -> "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId"
                                        .equals(attr.getUserAttributeDefinition().getScimAttributeName()))
                        .findFirst()
                        .flatMap(UserAttribute::getSingleValue));
    }
    
    /**
     * Only aliases that have both a value and a definition become attributes. For example, values
     * for displayName, active and foo, with definitions for displayName and hasRuleSet, give just
     * one displayName attribute. Order follows HashSet iteration.
     */
    private List<UserAttribute> convertToUserAttributes(Map<String, String> userInfoAliasToValueMap,
                                                        Map<String, AttributeDefinition> userInfoAliasToAttributeDefinitionMap) {
        Set<String> userInfoAliasesIntersection = new HashSet<>(userInfoAliasToValueMap.keySet());
        userInfoAliasesIntersection.retainAll(userInfoAliasToAttributeDefinitionMap.keySet());

        return userInfoAliasesIntersection.stream()
                .map(userInfoAlias -> createUserAttribute(userInfoAliasToValueMap.get(userInfoAlias),
                        userInfoAliasToAttributeDefinitionMap.get(userInfoAlias)))
                .collect(toList());
    }

    /**
     * Each attribute is built from its definition with exactly one value.
     */
    private UserAttribute createUserAttribute(String attributeValue,
                                                     AttributeDefinition attributeDefinition) {
        return entityFactory.createUserAttribute()
                .withUserAttributeDefinition(attributeDefinition)
                .withValues(Collections.singletonList(new AttributeValue(attributeValue)));
    }

    /**
     * Matches the external id alias ignoring case, so externalid or EXTERNALID also count. If
     * several keys differ only by case, the first in the map's iteration order wins, and null is
     * returned when none match.
     */
    private String getExternalId(JitUserInfo userInfo) {
        Optional<String> externalIdOpt = userInfo.getAttributes().entrySet()
                .stream()
                .filter(userInfoAliasEntry -> userInfoAliasEntry.getKey().equalsIgnoreCase(ALIAS_EXTERNAL_ID))
                .map(Map.Entry::getValue)
                .findFirst();
        return externalIdOpt.orElse(null);
    }

    /**
     * Gives the string true when the admin rule set id list is non-null and non-empty, otherwise
     * false.
     */
    private String hasRuleSet(JitUserInfo jitUserInfo) {
        return String.valueOf(!CollectionUtils.isEmpty(jitUserInfo.getAdminRuleSetIds()));
    }

    /**
     * Target group names come from the incoming groups, with duplicate names dropped so the first
     * entry wins; null groups mean an empty target, so the user leaves every current group.
     * Additions are target minus current and removals are current minus target. For example,
     * current {G1, G2} and target {G2, G3} add G3 and remove G1. All data calls block with join.
     */
    private void saveOrUpdateGroupMembershipsForUser(User user, List<JitGroupInfo> jitGroups) {
        HashSet<String> jitGroupNames = new HashSet<>();
        // Filtering through the set before collecting keeps duplicate names out of toMap, which
        // would otherwise throw IllegalStateException.
        Map<String, JitGroupInfo> jitGroupsMap = jitGroups != null ? jitGroups.stream()
                .filter(groupInfo -> jitGroupNames.add(groupInfo.getName()))
                .collect(toMap(JitGroupInfo::getName, jitGroup -> jitGroup)) : new HashMap<>();

        List<String> existingGroupNamesForUser = fetchExistingGroupNamesForUser(user);
        final var tenantId = user.getTenantId();

        Collection<String> groupMembershipsToBeAdded = CollectionUtils.subtract(jitGroupNames,
                existingGroupNamesForUser);
        groupMembershipsToBeAdded.forEach(groupNameToBeAdded -> {
            // Groups are looked up by name within the tenant to decide between joining an existing
            // group and creating one.
            Optional<Group> existingGroup = groupDataService.get(tenantId, groupNameToBeAdded).join();

            if (!existingGroup.isPresent()) {
                var group = toGroupBusinessModel(jitGroupsMap.get(groupNameToBeAdded), user);
                // Creates the group with this user as its only member, using the id and name from
                // the matching JitGroupInfo.
                groupService.save(group, NO_CLIENT_ID);
            } else {
                var group = existingGroup.get();
                // The user's internal id goes in the fourth argument to add it, while the removal
                // below passes it in the third.
                groupDataService.updateMemberships(user.getTenantId(), group.getInternalId(),
                        emptySet(), singleton(user.getInternalId()));
            }
        });

        Collection<String> groupMembershipsToBeDeleted = CollectionUtils.subtract(existingGroupNamesForUser,
                jitGroupNames);
        groupMembershipsToBeDeleted.forEach(groupNameToBeDeleted -> {
            // The name comes from a group already loaded for this user's memberships; an empty
            // Optional here would make get throw NoSuchElementException.
            var group = groupDataService.get(tenantId, groupNameToBeDeleted).join().get();
            groupDataService.updateMemberships(tenantId, group.getInternalId(),
                    singleton(user.getInternalId()), emptySet());
        });
    }

    /**
     * Maps the user's membership rows to group internal ids, loads those groups and returns their
     * names. It returns an empty list when there are no memberships or no matching groups.
     */
    private List<String> fetchExistingGroupNamesForUser(User user) {
        final List<UserGroupMembership> existingGroupMembershipsForUser = fetchExistingGroupMembershipsForUser(user);

        if (CollectionUtils.isNotEmpty(existingGroupMembershipsForUser)) {
            final List<Long> groupInternalIds = existingGroupMembershipsForUser.stream()
                    .map(UserGroupMembership::getGroupId).toList();
            final List<Group> existingGroups = groupDataService
                    .findEntitiesToProcessByInternalIds(user.getTenantId(), new HashSet<>(groupInternalIds)).join();

            if (CollectionUtils.isNotEmpty(existingGroups)) {
                return existingGroups.stream()
                        .map(Group::getName)
                        .collect(toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * First gets the internal ids of membership rows for the user's internal id, then loads those
     * rows; no ids means an empty list and no second query.
     */
    private List<UserGroupMembership> fetchExistingGroupMembershipsForUser(User user) {
        final List<Long> membershipIds = membershipDataService.findAllByUserIdIn(user.getTenantId(),
                Collections.singletonList(user.getInternalId())).join();

        if (CollectionUtils.isNotEmpty(membershipIds)) {
            return membershipDataService.findEntitiesToProcessByInternalIds(user.getTenantId(),
                    new HashSet<>(membershipIds)).join();
        }
        return Collections.emptyList();
    }

    /**
     * The new group takes its name and id from the JIT info, its tenant and domain from the user,
     * and holds one member given by the user's username and id.
     */
    private Group toGroupBusinessModel(JitGroupInfo jitGroupInfo, User user) {
        return entityFactory.createGroup()
                .withName(jitGroupInfo.getName())
                .withId(jitGroupInfo.getId())
                .withTenantId(user.getTenantId())
                .withDomain(user.getDomain())
                .withMembers(List.of(new GroupMember()
                        .withMemberName(user.getUsername())
                        .withMemberId(user.getId())
                        ));
    }
}
