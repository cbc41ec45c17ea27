/*
 * Manages the links between rule sets and subjects (users, groups, OAuth2 clients and resources)
 * for a tenant. It supports single add and delete, bulk delete by rule set or by subject, and a
 * mixed POST/DELETE batch that reports an outcome for each subject. Paths scoped to one rule set
 * first resolve it, and where the path applies it they reject a user changing their own
 * association and a client without a privileged scope. After the data service commits, the change
 * is audited and cached rules are evicted for each affected subject, with groups expanded to their
 * admin users. Work is chained as CompletableFutures, and the async stages run on the injected
 * executor.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.audit.AuditUserGroupFetcher;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationChangeNotAllowed;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.gateway.UserGroupServiceGateway;
import com.vmware.vidm.accesscontrol.model.AssociationMethod;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociationsOperationsResponse;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.persistence.BatchOperationResult;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.core.Response;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

/**
 * Service for {@link RuleSet} associations operations.
 */
@Nonnull
@Service
@Validated
public class RuleSetAssociationService {
  public static final String READONLY_ADMIN_BUILTIN_RULESET_NAME = "ReadOnly Admin";
  public static final String TAG_SUBJECT_TYPE = "subject_type";
  public static final String EECACHE_INTERNAL_RULESET_ASSOCIATIONS_KEY_PATTERN =
      "RULESETS-ASSOCIATIONS-INTERNAL--ACS--{x-tenant-id}--{subject_type}";


  private static final Logger log = LoggerFactory.getLogger(RuleSetAssociationService.class);
  public static final String RULESET_SUBJECT_TYPE_REQUIRED = "ruleset.subject.type.required";
  public static final String RULESET_SUBJECT_UUID_REQUIRED = "ruleset.subject.uuid.required";
  /**
   * Passed explicitly to every *Async stage below, so those stages run here rather than on the
   * common fork-join pool that CompletableFuture uses by default.
   */
  private final ContextPassingExecutor executor;
  private final RuleSetAssociationDataService ruleSetAssociationDataService;
  private final RuleSetDataService ruleSetDataService;
  private final RulesCacheService rulesCacheService;
  private final UserGroupServiceGateway userGroupServiceGateway;
  private final AuditService auditService;
  private final AuditUserGroupFetcher auditUserGroupFetcher;
  private final OAuth2ClientAssociationService oAuth2ClientAssociationService;
  protected final EECacheClient cacheClient;
  /**
   * Maps an exception class to the HTTP status reported in bulk responses, matched by exact class,
   * with the null key standing for success; filled in the static block.
   */
  private static final Map<Class<? extends Throwable>, Integer> THROWABLE_STATUS_MAPPING;
  /**
   * Status used for any throwable class absent from the map, including subclasses of the mapped
   * exception types.
   */
  private static final int DEFAULT_EXCEPTION_CODE;

  /**
   * Outcome of doValidateAssociation; SELF_OPERATION marks a user association whose subject is the
   * calling user.
   */
  private enum AssociationValidationResult {
    VALID,
    SELF_OPERATION
  }

  /**
   * Spring injects every collaborator; the executor is the bean qualified as
   * businessOperationsExecutor.
   */
  @Autowired
  public RuleSetAssociationService(RuleSetAssociationDataService ruleSetAssociationDataService,
      RuleSetDataService ruleSetDataService, RulesCacheService rulesCacheService,
      UserGroupServiceGateway userGroupServiceGateway, AuditUserGroupFetcher auditUserGroupFetcher,
      AuditService auditService, OAuth2ClientAssociationService oAuth2ClientAssociationService,
      @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor, EECacheClient cacheClient) {
    this.ruleSetAssociationDataService = ruleSetAssociationDataService;
    this.ruleSetDataService = ruleSetDataService;
    this.rulesCacheService = rulesCacheService;
    this.userGroupServiceGateway = userGroupServiceGateway;
    this.auditService = auditService;
    this.auditUserGroupFetcher = auditUserGroupFetcher;
    this.oAuth2ClientAssociationService = oAuth2ClientAssociationService;
    this.executor = executor;
    this.cacheClient = cacheClient;
  }

  /**
   * Builds a lookup key from the four ids and fails the future with
   * RuleSetAssociationNotFoundException when the data service returns an empty Optional; the rule
   * set itself is not resolved on this read path.
   */
  public CompletableFuture<RuleSetAssociation> getAssociation(final String tenantId,
      final UUID ruleSetId, final SubjectType subjectType, final UUID subjectId) {

    return ruleSetAssociationDataService
        .getAssociation(buildRuleSetAssociation(tenantId, ruleSetId, subjectType, subjectId))
        .thenApply(ruleSetAssociationOpt -> ruleSetAssociationOpt
            .orElseThrow(() -> RuleSetAssociationNotFoundException.withAssociation(ruleSetId,
                subjectType.name(), subjectId)));
  }

  /**
   * The steps run in a fixed order: the rule set must resolve (else RuleSetNotFoundException) and
   * the self check must pass before anything is deleted. The audit runs only after the delete
   * succeeds, and eviction only after the audit, so a failure at any step skips everything after
   * it.
   */
  public CompletableFuture<Void> deleteAssociation(final String tenantId, final UUID ruleSetId,
      final SubjectType subjectType, final UUID subjectId) {
    return getRuleSetByIdForAssociation(tenantId, ruleSetId)
        .thenApply(ruleSet -> validateAssociation(ruleSet, subjectType, subjectId))
        .thenApply(ruleSet -> buildRuleSetAssociation(tenantId, ruleSetId, subjectType, subjectId))
        .thenCompose(ruleSetAssociation -> ruleSetAssociationDataService
            .deleteAssociation(ruleSetAssociation)
            .thenComposeAsync(ignored -> auditAssociation(ruleSetAssociation, Audit.Type.DELETE),
                executor))
        .thenComposeAsync(ignored -> getSubjectsToInvalidate(tenantId, subjectType, subjectId),
            executor)
        .thenComposeAsync(subjectUUIDPairs -> evictFromCache(tenantId, subjectUUIDPairs),
            executor);
  }

  /**
   * Deletes all associations between the subjectUuid and all the rulesets.
   *
   * @param tenantId tenant ID
   * @param subjectType type of the entity
   * @param subjectId ID of the entity
   */
  public CompletableFuture<Void> deleteRuleSetAssociationsForSubject(final String tenantId, final SubjectType subjectType, final UUID subjectId) {
    log.info("tenantId : {}, subjectType : {}, subjectId : {}", tenantId, subjectType, subjectId);
    // Fetches every association of the subject and deletes them in one batch, then audits and
    // evicts only the items the batch reports as deleted; ruleSetId is passed as null because the
    // associations can span several rule sets.
    return ruleSetAssociationDataService.getRuleSetAssociations(tenantId, subjectType, subjectId)
        .thenComposeAsync(ruleSetAssociationDataService::deleteAssociations, executor)
        .thenCompose(bulkDeleteResult -> postProcessDeletedAssociations(tenantId, null, bulkDeleteResult.getSuccessfulItems()));
  }

  /**
   * Resolves the rule set first, including the fallback lookup, then deletes all of its
   * associations in one batch. Failed items are only logged. The future yields just the
   * successfully deleted associations, after they have been audited and evicted.
   */
  public CompletableFuture<List<RuleSetAssociation>> deleteAssociations(final String tenantId, final UUID ruleSetId) {
    return getRuleSetByIdForAssociation(tenantId, ruleSetId)
        .thenComposeAsync(ruleSet -> ruleSetAssociationDataService.getAllAssociationsByRuleSetId(tenantId, ruleSet.getId()), executor)
        .thenComposeAsync(ruleSetAssociationDataService::deleteAssociations, executor)
        .thenComposeAsync(this::logFailedAssociationItems, executor)
        .thenCompose(bulkDeleteResult -> postProcessDeletedAssociations(tenantId, ruleSetId, bulkDeleteResult.getSuccessfulItems())
            .thenApply(ruleSetAssociations -> bulkDeleteResult.getSuccessfulItems()));
  }

  /**
   * Logs one warning per failure group (exception message plus its associations) on the executor,
   * then passes the same batch result through unchanged.
   */
  private CompletableFuture<BatchOperationResult<RuleSetAssociation>> logFailedAssociationItems(
      BatchOperationResult<RuleSetAssociation> bulkDeleteResult) {
    return CompletableFuture.supplyAsync(() -> {
      Map<Exception, List<RuleSetAssociation>> failureDetails = bulkDeleteResult.getFailureDetails();
      failureDetails.forEach((ex, associations) ->
          log.warn("Failed with exception : {}, associations : {}", ex.getMessage(), associations));
      return bulkDeleteResult;
    }, executor).thenApply(ignored -> bulkDeleteResult);
  }

  /**
   * Validation runs before the insert: the rule set must resolve, a user may not add themselves,
   * and a client found by UUID must hold at least one privileged scope. The association returned
   * by the data service is what gets audited, and eviction covers the subject, or for a group its
   * admin users.
   */
  public CompletableFuture<Void> addAssociation(String tenantId, UUID rulesetId,
      SubjectType subjectType, UUID subjectId) {
    return getRuleSetByIdForAssociation(tenantId, rulesetId)
        .thenApply(ruleSet -> validateAssociation(ruleSet, subjectType, subjectId))
        .thenCompose(ruleSet -> validateClientAssociation(tenantId, subjectType, subjectId))
        .thenApply(ruleSet -> buildRuleSetAssociation(tenantId, rulesetId, subjectType, subjectId))
        .thenComposeAsync(ruleSetAssociationDataService::addAssociation, executor)
        .thenCompose(associationAdded -> auditAssociation(associationAdded, Audit.Type.CREATE))
        .thenComposeAsync(associationAdded -> getSubjectsToInvalidate(tenantId, subjectType, subjectId), executor)
        .thenComposeAsync(subjectUUIDPair -> evictFromCache(tenantId, subjectUUIDPair), executor);
  }

  /**
   * Folds the flat list into one RuleSetAssociations for the rule set by adding each subject pair;
   * an empty list yields an object with only the rule set id set.
   */
  public CompletableFuture<RuleSetAssociations> getAssociations(String tenantId, UUID rulesetId) {
    return ruleSetAssociationDataService.getAllAssociationsByRuleSetId(tenantId, rulesetId)
        .thenApply(ruleSetAssociationsList -> ruleSetAssociationsList.stream().collect(
            () -> new RuleSetAssociations().withRuleSetId(rulesetId),
            (associations, association) ->
                associations.withSubject(association.getSubjectPair()),
            RuleSetAssociations::combine));
  }

  /**
   * Runs two queries in sequence. The first finds the ids of rule sets linked to any of
   * excludeSubjects. Those ids are then passed to getSubjectRuleSetAssociations for subjectType,
   * and the result is wrapped into SubjectRuleSetAssociations on the executor.
   */
  public CompletableFuture<SubjectRuleSetAssociations> getRuleSetsAssociations(
      final String tenantId, final SubjectType subjectType, final Set<UUID> excludeSubjects) {
    return ruleSetAssociationDataService
        .getRuleSetIdsWithAssociationsToSubjects(tenantId, subjectType, excludeSubjects)
        .thenCompose(ruleSetsToIgnore -> ruleSetAssociationDataService
            .getSubjectRuleSetAssociations(tenantId, subjectType, ruleSetsToIgnore))
        .thenApplyAsync(SubjectRuleSetAssociations::new, executor);
  }

  /**
   * Reads the associations of one subject and wraps them; this read path runs neither the rule set
   * lookup nor the self check.
   */
  public CompletableFuture<SubjectRuleSetAssociations> getRuleSetsAssociations(
      final String tenantId,
      @NotNull(message = RULESET_SUBJECT_TYPE_REQUIRED) final SubjectType subjectType,
      @NotNull(message = RULESET_SUBJECT_UUID_REQUIRED) final UUID subjectId) {
    return ruleSetAssociationDataService
        .getSubjectRuleSetAssociations(tenantId, subjectType, subjectId)
        .thenApply(SubjectRuleSetAssociations::new);
  }

  /**
   * Selects associations of the listed subjects using the data service's time filter with
   * localDateTime, then deletes them in one batch. Only the successfully deleted items are audited
   * and evicted. An empty selection still passes through audit and eviction with an empty list.
   */
  public CompletableFuture<Void> deleteAssociationsForSubjects(final String tenantId,
      final SubjectType subjectType, final List<UUID> subjectIds, LocalDateTime localDateTime) {
    return ruleSetAssociationDataService
        .getRuleSetAssociationsWithSubjectUUIDInAndDateBefore(tenantId, subjectType, subjectIds,
            localDateTime)
        .thenComposeAsync(ruleSetAssociationDataService::deleteAssociations, executor)
        .thenCompose(bulkDeleteResult -> postProcessDeletedAssociations(tenantId, null, bulkDeleteResult.getSuccessfulItems()));
  }

  /**
   * Stages: resolve the rule set and load its stored associations in parallel, split the request
   * into POST and DELETE rows and pre-validate them, then drop clients without privileged scopes.
   * Adds and deletes run concurrently, each using exceptionally with mapFailures so that a
   * whole-call failure becomes per-item failures rather than failing the future. Successes are
   * audited, outcomes are grouped, and the cache is evicted for every requested subject. Requests
   * with any other method are ignored.
   */
  public CompletableFuture<List<RuleSetAssociationsOperationsResponse>> processBulkAssociations(
      String tenantId, UUID ruleSetId, List<RuleSetAssociations> ruleSetAssociations) {
    return getRuleSetByIdForAssociation(tenantId, ruleSetId)
        .thenCombineAsync(ruleSetAssociationDataService.getAllAssociationsByRuleSetId(tenantId, ruleSetId), Pair::of, executor)
        .thenApply(ruleSetAndExistingAssociations -> {
          // Collects one rejection row for each request item that fails pre-validation; the
          // filters below append to it as a side effect while the streams run.
          List<BulkResponse> responseList = new ArrayList<>();
          // Keyed by (subject type, uuid), so POST rows can be checked for duplicates and DELETE
          // rows can be replaced by the stored association object.
          Map<Pair<SubjectType, UUID>, RuleSetAssociation> existingAssociationsMap =
              ruleSetAndExistingAssociations.getRight().stream()
                  .collect(Collectors.toMap(RuleSetAssociation::getSubjectPair, a -> a));
          // Triple layout used through the rest of the chain: left holds rejection rows, middle
          // the associations to add, right the stored associations to delete. Example: with stored
          // {user A}, POST {A, B} and DELETE {C}, and neither being the caller, left = [A already
          // exists, C not found], middle = [B] and right = [].
          return Triple.of(responseList, ruleSetAssociations.stream()
              .filter(associations -> AssociationMethod.POST == associations.getMethod())
              .flatMap(associations -> convertAssociationsToData(tenantId, ruleSetId, associations).stream())
              .filter(associationToAdd -> validateAssociationToAdd(associationToAdd, existingAssociationsMap.keySet(), responseList))
              .collect(Collectors.toList()),
              ruleSetAssociations.stream()
                  .filter(associations -> AssociationMethod.DELETE == associations.getMethod())
                  .flatMap(associations -> convertAssociationsToData(tenantId, ruleSetId, associations).stream())
                  .filter(associationToDelete -> validateAssociationToDelete(associationToDelete, existingAssociationsMap.keySet(), responseList))
                  .map(associationToDelete -> existingAssociationsMap.get(associationToDelete.getSubjectPair()))
                  .collect(Collectors.toList())
          );
        })
        .thenComposeAsync(ruleSetAssociationData -> filterAssociationsAsync(tenantId, ruleSetAssociationData), executor)
        .thenComposeAsync(ruleSetAssociationData -> ruleSetAssociationDataService.addAssociations(ruleSetAssociationData.getMiddle())
            .exceptionally(e -> mapFailures(ruleSetAssociationData.getMiddle(), e))
            .thenCombine(
                ruleSetAssociationDataService.deleteAssociations(ruleSetAssociationData.getRight())
                    .exceptionally(e -> mapFailures(ruleSetAssociationData.getRight(), e)),
                (addResult, deleteResult) -> Triple
                    .<List<BulkResponse>, BatchOperationResult<RuleSetAssociation>, BatchOperationResult<RuleSetAssociation>>of(
                        ruleSetAssociationData.getLeft(), addResult, deleteResult)),
            executor) // Also combine the failures
        .thenCompose(resultTriple  -> auditSuccessfulResult(tenantId, resultTriple.getMiddle(), resultTriple.getRight())
            .thenApply(audits -> consolidateResult(resultTriple.getLeft(), resultTriple.getMiddle(), resultTriple.getRight())))
        .thenApplyAsync(bulkResponses -> {
          // Groups outcomes by (exception class, method), so all successes of one method share one
          // response with code 200 and each failure class gets its own. Example: two added
          // subjects plus one already linked give two POST responses, with codes 200 and 409.
          HashMap<Pair<Class<? extends Throwable>, AssociationMethod>, RuleSetAssociationsOperationsResponse> throwableToResponse =
              new HashMap<>();
          bulkResponses.forEach(response -> {
            Throwable throwable = response.getThrowable();
            // A success row has no throwable, so its key is (null, method), which
            // THROWABLE_STATUS_MAPPING maps to 200.
            Class<? extends Throwable> exceptionType = throwable != null ? throwable.getClass() : null;
            RuleSetAssociationsOperationsResponse resp =
                throwableToResponse.get(Pair.of(exceptionType, response.getMethod()));
            if (resp == null) {
              // The first row of a group fixes its rule set id, code and reason key; later rows
              // with the same exception class but a different message keep the first message.
              resp = new RuleSetAssociationsOperationsResponse()
                  .withRuleSetId(response.getRuleSetId())
                  .withCode(THROWABLE_STATUS_MAPPING
                      .getOrDefault(exceptionType, DEFAULT_EXCEPTION_CODE))
                  .withReasonKey(throwable == null ? null : throwable.getMessage());
              resp.withMethod(response.getMethod());
              throwableToResponse.put(Pair.of(exceptionType, response.getMethod()), resp);
            }

            // Every row, whether it opened the group or not, adds its subject to that group's
            // response.
            resp.withSubject(response.getSubject());
          });
          // Order follows HashMap iteration, not request order.
          return new ArrayList<>(throwableToResponse.values());
        }, executor).thenComposeAsync(bulkResponse -> CompletableFutures.allOf(
            ruleSetAssociations.stream()
                .map(ruleSetAssociation -> this.getSubjectsToInvalidate(tenantId, ruleSetAssociation))
                .collect(Collectors.toList()))
            .thenComposeAsync(listOfSubjectUUIDPairs -> evictFromCache(tenantId,
                listOfSubjectUUIDPairs), executor)
            .thenApply(cacheResponse -> bulkResponse), executor);
  }

  /**
   * Reloads the rule set's stored associations and evicts cached rules for each subject, expanding
   * groups to their admin users; nothing is written to the association store.
   */
  public CompletableFuture<Void> invalidateRuleSetCache(String tenantId, UUID ruleSetId) {
    return getAssociations(tenantId, ruleSetId)
        .thenComposeAsync(ruleSetAssociations -> getSubjectsToInvalidate(tenantId, ruleSetAssociations), executor)
        .thenComposeAsync(subjectUUIDPairs -> evictFromCache(tenantId, subjectUUIDPairs), executor);
  }

  /**
   * Second check for POST rows of type client: it looks up all the referenced OAuth2 clients in
   * one call and moves each client with no privileged scope from the add list to the rejection
   * rows as a RuleSetAssociationException. It mutates the lists inside the given Triple and
   * returns that same Triple.
   */
  private CompletableFuture<Triple<List<BulkResponse>, List<RuleSetAssociation>, List<RuleSetAssociation>>> filterAssociationsAsync(
      String tenantId,
      Triple<List<BulkResponse>, List<RuleSetAssociation>, List<RuleSetAssociation>> ruleSetAssociationData) {
    final List<BulkResponse> bulkResponses = new ArrayList<>();
    final List<RuleSetAssociation> invalidAssociations = new ArrayList<>();
    final List<UUID> invalidUUIDs = new ArrayList<>();
    // Keyed by client uuid and keeping the first association on duplicates, so toMap does not
    // throw when one client appears twice; the key set drives the lookup.
    final Map<UUID, RuleSetAssociation> clientUUIDVsAssociationMap = ruleSetAssociationData.getMiddle().stream()
        .filter(ruleSetAssociation -> ruleSetAssociation.getSubjectType() == SubjectType.client)
        .collect(Collectors.toMap(RuleSetAssociation::getSubjectUUID, Function.identity(), (first, second) -> first));

    return oAuth2ClientAssociationService.getOAuth2ClientsByUuids(tenantId, new ArrayList<>(clientUUIDVsAssociationMap.keySet()))
        .thenCompose(oAuth2Clients -> {
          // A client is rejected when its space-separated scope string shares no entry with
          // PRIVILEGED_SCOPES; clients the lookup does not return stay in the add list.
          if (!CollectionUtils.isEmpty(oAuth2Clients)) {
            for (OAuth2Client oAuth2Client : oAuth2Clients) {
              final List<String> scopes = OAuth2Util.parseSpaceSeparatedString(oAuth2Client.getScopes());
              if (Collections.disjoint(scopes, ACSServiceConstants.PRIVILEGED_SCOPES)) {
                log.info("Ruleset association not allowed for client : {} having non-admin scopes.", oAuth2Client.getClientId());
                invalidUUIDs.add(oAuth2Client.getUuid());
              }
            }
          }

          return CompletableFutures.COMPLETED_VOID_FUTURE;
        })
        .thenApply(ignored -> {
          // Runs after the lookup stage has filled invalidUUIDs; each rejected uuid adds exactly
          // one POST rejection row.
          if (!CollectionUtils.isEmpty(invalidUUIDs)) {
            for (UUID invalidUUID : invalidUUIDs) {
              // Collects every client association with this uuid, so repeated entries for one
              // rejected client are all removed from the add list.
              ruleSetAssociationData.getMiddle().stream()
                  .filter(association -> association.getSubjectType() == SubjectType.client
                      && invalidUUID.equals(association.getSubjectUUID()))
                  .forEach(invalidAssociations::add);
              RuleSetAssociationException exception = RuleSetAssociationException.forInvalidResource(invalidUUID);
              // The rejection rows are collected here and appended to the validators' list afterwards.
              bulkResponses.add(new BulkResponse(clientUUIDVsAssociationMap.get(invalidUUID).getRuleSetId(),
                  Pair.of(SubjectType.client, invalidUUID),
                  AssociationMethod.POST, exception));
            }
          }
          return bulkResponses;
        })
        .thenApply(invalidBulkResponses -> {
          log.debug("[filterAssociationsAsync] bulkResponses : {}, size : {}", invalidBulkResponses,
              invalidBulkResponses.size());
          log.debug("[filterAssociationsAsync] invalidAssociations : {}, size : {}", invalidAssociations,
              invalidAssociations.size());
          // The removed items are the same objects taken from the middle list, so removeAll, which
          // uses equals, drops each of them.
          ruleSetAssociationData.getLeft().addAll(invalidBulkResponses);
          ruleSetAssociationData.getMiddle().removeAll(invalidAssociations);
          log.debug("[filterAssociationsAsync] associations : {}, size : {}", ruleSetAssociationData.getMiddle(),
              ruleSetAssociationData.getMiddle().size());
          return ruleSetAssociationData;
        });
  }

  /**
   * Delegates straight to the data service; the rule set is not resolved first.
   */
  public CompletableFuture<Boolean> hasAssociations(String tenantId, UUID ruleSetId) {
    return ruleSetAssociationDataService.hasAssociationsByRuleSetId(tenantId, ruleSetId);
  }

  /**
   * Rebuilds a RuleSetAssociations from the deleted items only to reuse getSubjectsToInvalidate;
   * the rule set id, which is null on the subject-based delete paths, does not change which
   * subjects are evicted.
   */
  private CompletableFuture<Void> invalidateCacheForAssociations(
      String tenantId, UUID ruleSetUuid, List<RuleSetAssociation> ruleSetAssociationsList) {
    return CompletableFuture.supplyAsync(
        () -> ruleSetAssociationsList.stream().collect(
            RuleSetAssociations::new,
            (associations, association) ->
                associations.withSubject(association.getSubjectPair()).withRuleSetId(ruleSetUuid),
            RuleSetAssociations::combine), executor)
        .thenComposeAsync(ruleSetAssociations -> getSubjectsToInvalidate(tenantId, ruleSetAssociations), executor)
        .thenComposeAsync(subjectUuids -> evictFromCache(tenantId, subjectUuids), executor);
  }

  /**
   * Creates a fresh association from the data service's factory and sets tenant, rule set and
   * subject pair; it serves as a lookup key and a delete key as well as an insert.
   */
  private RuleSetAssociation buildRuleSetAssociation(final String tenantId, final UUID rulesetId, final SubjectType subjectType, final UUID subjectId) {
    return ruleSetAssociationDataService.aRuleSetAssociation()
        .withTenantId(tenantId)
        .withRuleSetId(rulesetId)
        .withSubjectPair(Pair.of(subjectType, subjectId));
  }

  /**
   * Eviction runs in a fixed order: external-cache entries per subject and per subject type, then
   * rules-cache entries per subject, then the OAuth2 client ids of any client subjects are fetched
   * and their rules-cache entries removed. Rules-cache removal errors are logged and swallowed. An
   * empty set completes with no deletions.
   */
  private CompletableFuture<Void> evictFromCache(String tenantId,
                                                Set<Pair<SubjectType, UUID>> subjectUUIDPairs) {
    return CompletableFuture.supplyAsync(() -> subjectUUIDPairs, executor)
        .thenComposeAsync(subjectUUID -> CompletableFutures.allOf(this.invalidateEECacheForSubject(tenantId, subjectUUID)), executor)
        .thenComposeAsync(cacheResults -> invalidateCacheEntriesForSubject(tenantId, subjectUUIDPairs), executor)
        .thenComposeAsync(cacheResults -> getAssociatedClientIdsToInvalidate(tenantId, subjectUUIDPairs), executor)
        .thenComposeAsync(clientIds -> invalidateCacheEntriesForClient(tenantId, clientIds), executor)
        .thenCompose(cacheResults -> CompletableFutures.COMPLETED_VOID_FUTURE);
  }

  /**
   * Flattens the per-request subject sets into one set, so a subject named in several requests is
   * evicted once.
   */
  private CompletableFuture<Void> evictFromCache(String tenantId,
                                                 List<Set<Pair<SubjectType, UUID>>> listOfSubjectUUIDPairs) {
    return evictFromCache(tenantId, listOfSubjectUUIDPairs.stream()
        .flatMap(Collection::stream).collect(Collectors.toSet()));
  }

  /**
   * Expands one request into one association per listed id, in the order users, groups, clients,
   * resources; a null list for any kind is skipped, and an empty request gives an empty list.
   */
  private List<RuleSetAssociation> convertAssociationsToData(final String tenantId,
                                                             final UUID ruleSetId,
                                                             final RuleSetAssociations ruleSetAssociations) {
    List<RuleSetAssociation> retVal = new ArrayList<>();

    if (ruleSetAssociations.getUsers() != null) {
      retVal.addAll(ruleSetAssociations.getUsers().stream().map(userId -> ruleSetAssociationDataService
          .aRuleSetAssociation()
          .withTenantId(tenantId)
          .withRuleSetId(ruleSetId)
          .withUser(userId)).collect(Collectors.toList()));
    }

    if (ruleSetAssociations.getGroups() != null) {
      retVal.addAll(ruleSetAssociations.getGroups().stream().map(groupId -> ruleSetAssociationDataService
          .aRuleSetAssociation()
          .withTenantId(tenantId)
          .withRuleSetId(ruleSetId)
          .withGroup(groupId)).collect(Collectors.toList()));
    }

    if (ruleSetAssociations.getClients() != null) {
      retVal.addAll(ruleSetAssociations.getClients().stream().map(clientId -> ruleSetAssociationDataService
          .aRuleSetAssociation()
          .withTenantId(tenantId)
          .withRuleSetId(ruleSetId)
          .withClient(clientId)).collect(Collectors.toList()));
    }

    if (ruleSetAssociations.getResources() != null) {
      retVal.addAll(ruleSetAssociations.getResources().stream().map(resourceId -> ruleSetAssociationDataService
          .aRuleSetAssociation()
          .withTenantId(tenantId)
          .withRuleSetId(ruleSetId)
          .withResource(resourceId)).collect(Collectors.toList()));
    }
    return retVal;
  }

  /**
   * Looks up the rule set under the tenant first and, when it is absent, repeats the lookup with
   * the fixed id below. The future fails with RuleSetNotFoundException only if both lookups are
   * empty.
   */
  private CompletableFuture<RuleSet> getRuleSetByIdForAssociation(String tenantId, UUID ruleSetId) {
    return ruleSetDataService.getRuleSetById(tenantId, ruleSetId)
        .thenCompose(ruleSetOpt -> {
          if (ruleSetOpt.isPresent()) {
            return CompletableFuture.completedFuture(ruleSetOpt.get());
          }
          // The second lookup runs only when the tenant has no rule set with this id.
          return ruleSetDataService
              .getRuleSetById("00000000-0000-0000-0000-000000000000", ruleSetId)
              .thenApply(builtInRuleSetOpt ->
                         builtInRuleSetOpt.orElseThrow(() -> RuleSetNotFoundException.withId(ruleSetId)));
        })
        // Add ruleset to the AuditContext
        .thenApply(ruleSet -> {
          AuditContext.getOrCreate().withObject(ruleSet);
          return ruleSet;
        });
  }

  /**
   * Removes each subject's rules-cache entry, keyed by CacheUtils.getKey(tenant, type, uuid), in
   * parallel. A failed removal is logged and turned into null, so the combined future still
   * completes normally.
   */
  private CompletableFuture<List<Void>> invalidateCacheEntriesForSubject(final String tenantId,
                                                                         Set<Pair<SubjectType, UUID>> subjectUUIDPairs) {
    return CompletableFutures.allOf(
        subjectUUIDPairs.stream().map(subjectUUIDPair -> rulesCacheService.removeRules(CacheUtils.getKey(tenantId,
            subjectUUIDPair.getLeft(), subjectUUIDPair.getRight()))
            .exceptionally(e -> {
              log.error("Error in invalidating cache entries for tenantId {} and subject {}:",
                  tenantId, subjectUUIDPair, ExceptionUtils.cleanse(e));
              return null;
            }))
            .collect(Collectors.toList()));
  }

  /**
   * Starts one external-cache delete per subject for its effective-rules key and returns them for
   * the caller to wait on. It also deletes the per-type key once for each distinct subject type,
   * but those futures are not added to the returned list, so nothing waits on them.
   */
  private List<CompletableFuture<Boolean>> invalidateEECacheForSubject(final String tenantId,
                                                                       Set<Pair<SubjectType, UUID>> subjectUUIDPairs) {
    List<CompletableFuture<Boolean>> cacheRevokes = new ArrayList<>(subjectUUIDPairs.size());
    // A set, so a batch clears each per-type key once; for example, three user pairs and one
    // client pair give two per-type deletes.
    Set<SubjectType> subjectTypes = new HashSet<>();
    subjectUUIDPairs.forEach(subjectUUIDPair -> {
      subjectTypes.add(subjectUUIDPair.getKey());
      cacheRevokes.add(cacheClient.deleteQuietly(CacheUtils.buildEECacheKeyForEffectiveRules(
              tenantId, subjectUUIDPair.getLeft().toString(), subjectUUIDPair.getRight())));
    });
    subjectTypes.forEach(subjectType -> {
      log.info("Clearing out cache for subject type: {}", subjectType);
      cacheClient.deleteQuietly(buildKey(tenantId, subjectType));
    });
    return cacheRevokes;
  }

  /**
   * Picks the uuids of client subjects and maps them to OAuth2 client ids in one call; with no
   * client subjects it skips the lookup and yields an empty list.
   */
  private CompletableFuture<List<String>> getAssociatedClientIdsToInvalidate(String tenantId, Set<Pair<SubjectType, UUID>>
      subjectUUIDPairs) {
    return CompletableFuture.supplyAsync(() -> subjectUUIDPairs.stream()
        .filter(pair -> pair.getLeft().equals(SubjectType.client))
        .map(Pair::getRight)
        .collect(Collectors.toList()), executor)
        .thenCompose(uuidList -> {
          if (!uuidList.isEmpty()) {
            return oAuth2ClientAssociationService.getOAuth2ClientIdsByUuids(tenantId, uuidList);
          } else {
            return CompletableFuture.<List<String>>completedFuture(Collections.emptyList());
          }
        });
  }

  /**
   * Removes the rules-cache entry keyed by each OAuth2 client id, logging and swallowing failures
   * in the same way as the per-subject removal.
   */
  private CompletableFuture<List<Void>> invalidateCacheEntriesForClient(String tenantId, List<String> oAuth2ClientIds) {
    return CompletableFutures.allOf(oAuth2ClientIds.stream()
        .map(clientId -> rulesCacheService.removeRules(CacheUtils.getRulesCacheKeyForClientId(tenantId, clientId))
            .exceptionally(e -> {
              log.error("Error in invalidating cache entries for tenantId {} and client {}:",
                  tenantId, clientId, ExceptionUtils.cleanse(e));
              return null;
            }))
        .collect(Collectors.toList()));
  }

  /**
   * Turns a RuleSetAssociations into the subject pairs whose cached rules must go: users, clients
   * and resources directly, and for groups the admin users from the user-group gateway, as user
   * pairs. The group itself is not included. The Set removes duplicates, so user A listed directly
   * and also as an admin of group G yields one (user, A) pair.
   */
  @VisibleForTesting
  protected CompletableFuture<Set<Pair<SubjectType, UUID>>> getSubjectsToInvalidate(
      final String tenantId,
      final RuleSetAssociations ruleSetAssociations) {
    Stream.Builder<Pair<SubjectType, UUID>> allSubjectIdPairs = Stream.builder();
    // users
    if (!CollectionUtils.isEmpty(ruleSetAssociations.getUsers())) {
      ruleSetAssociations.getUsers().stream()
          .map(uuid -> Pair.of(SubjectType.user, uuid))
          .forEach(allSubjectIdPairs::add);
    }
    // clients
    if (!CollectionUtils.isEmpty(ruleSetAssociations.getClients())) {
      ruleSetAssociations.getClients().stream()
          .map(uuid -> Pair.of(SubjectType.client, uuid))
          .forEach(allSubjectIdPairs::add);
    }

    // resources
    if (!CollectionUtils.isEmpty(ruleSetAssociations.getResources())) {
      ruleSetAssociations.getResources().stream()
          .map(resourceId -> Pair.of(SubjectType.resource, resourceId))
          .forEach(allSubjectIdPairs::add);
    }

    // groups (invalidate cache for users)
    if (!CollectionUtils.isEmpty(ruleSetAssociations.getGroups())) {
      // Only this branch is asynchronous; the builder is built inside the callback, after the
      // admin users are added, because a Stream.Builder can be built only once.
      return userGroupServiceGateway.getAdminUsersInGroups(tenantId, ruleSetAssociations.getGroups())
          .thenCompose(userUuids -> {
            userUuids.stream()
                .map(uuid -> Pair.of(SubjectType.user, uuid))
                .forEach(allSubjectIdPairs::add);
            return CompletableFuture.completedFuture(allSubjectIdPairs.build().collect(Collectors.toSet()));
          });
    }

    return CompletableFuture.completedFuture(allSubjectIdPairs.build().collect(Collectors.toSet()));
  }

  /**
   * Wraps a single subject in a RuleSetAssociations to reuse the expansion above, so a single
   * group still expands to its admin users.
   */
  private CompletableFuture<Set<Pair<SubjectType, UUID>>> getSubjectsToInvalidate(
      final String tenantId,
      final SubjectType subjectType,
      final UUID subjectId) {
    return getSubjectsToInvalidate(tenantId,
        new RuleSetAssociations()
            .withSubject(Pair.of(subjectType, subjectId)));
  }

  /**
   * Only user subjects are checked: the uuid's string form is compared with the request user id
   * from RequestContextThreadLocal, and a match means the caller is changing their own
   * association.
   */
  private AssociationValidationResult doValidateAssociation(SubjectType subjectType, UUID subjectId) {
    if (subjectType != SubjectType.user) {
      return AssociationValidationResult.VALID;
    }

    if (subjectId.toString().equals(RequestContextThreadLocal.getUserId())) {
      return AssociationValidationResult.SELF_OPERATION;
    }

    return AssociationValidationResult.VALID;
  }

  /**
   * Throws instead of returning a result, so the calling thenApply stage fails with
   * RuleSetAssociationChangeNotAllowed and skips the delete or insert that follows; otherwise it
   * passes the rule set through.
   */
  private RuleSet validateAssociation(RuleSet ruleSet, SubjectType subjectType, UUID subjectId) {
    final AssociationValidationResult result = doValidateAssociation(subjectType, subjectId);
    if (result == AssociationValidationResult.SELF_OPERATION) {
      throw RuleSetAssociationChangeNotAllowed.forAssociationToSelf();
    }
    return ruleSet;
  }

  /**
   * Only client subjects are checked. An unknown client uuid passes, while a client found by uuid
   * whose scopes share nothing with PRIVILEGED_SCOPES fails the future with
   * RuleSetAssociationException, which stops addAssociation before the insert.
   */
  private CompletableFuture<Void> validateClientAssociation(String tenantId,
                                                    SubjectType subjectType,
                                                    UUID subjectId) {
    if (SubjectType.client == subjectType) {
      return oAuth2ClientAssociationService.getOAuth2ClientByUUID(tenantId, subjectId)
          .thenComposeAsync(optionalOAuth2Client -> {
            if (optionalOAuth2Client.isPresent()) {
              final OAuth2Client oAuth2Client = optionalOAuth2Client.get();
              final List<String> scopes = OAuth2Util.parseSpaceSeparatedString(oAuth2Client.getScopes());
              if (Collections.disjoint(scopes, ACSServiceConstants.PRIVILEGED_SCOPES)) {
                log.warn("Ruleset association not allowed for client having non-admin scopes.");
                throw RuleSetAssociationException.forInvalidResource(subjectId);
              }
            }

            return CompletableFutures.COMPLETED_VOID_FUTURE;
          }, executor);
    }
    return CompletableFutures.COMPLETED_VOID_FUTURE;
  }

  /**
   * Bulk form of the self check: it returns a rejection row carrying
   * RuleSetAssociationChangeNotAllowed instead of throwing, or null when the item may go on.
   */
  private BulkResponse validateAssociation(RuleSetAssociation ruleSetAssociation,
                                           AssociationMethod associationMethod) {
    final Pair<SubjectType, UUID> subjectUUIDPair = ruleSetAssociation.getSubjectPair();
    final AssociationValidationResult result = doValidateAssociation(subjectUUIDPair.getLeft(), subjectUUIDPair.getRight());
    // If there are any validation issues return appropriate response
    if (result == AssociationValidationResult.SELF_OPERATION) {
      return BulkResponse.toBulkResponse(ruleSetAssociation, associationMethod, RuleSetAssociationChangeNotAllowed.forAssociationToSelf());
    }
    return null;
  }

  static{
    // A HashMap accepts the null key that stands for success; Map.of would reject it.
    THROWABLE_STATUS_MAPPING = new HashMap<>();
    THROWABLE_STATUS_MAPPING.put(null, Response.Status.OK.getStatusCode());
    // ruleset errors
    THROWABLE_STATUS_MAPPING.put(RuleSetNotFoundException.class, Response.Status.NOT_FOUND.getStatusCode());
    // ruleset association errors
    THROWABLE_STATUS_MAPPING.put(RuleSetAssociationNotFoundException.class, Response.Status.NOT_FOUND.getStatusCode());
    // A POST for a subject that is already linked reports 409.
    THROWABLE_STATUS_MAPPING.put(RuleSetAssociationAlreadyExistsException.class, Response.Status.CONFLICT.getStatusCode());
    // A self-association attempt reports 400.
    THROWABLE_STATUS_MAPPING.put(RuleSetAssociationChangeNotAllowed.class, Response.Status.BAD_REQUEST.getStatusCode());
    THROWABLE_STATUS_MAPPING.put(RuleSetAssociationException.class, Response.Status.BAD_REQUEST.getStatusCode());
    // Default failure
    DEFAULT_EXCEPTION_CODE = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
  }

  /**
   * One outcome row per subject and method in the bulk flow, with a null throwable marking
   * success; rows are later grouped into RuleSetAssociationsOperationsResponse objects.
   */
  private static class BulkResponse {
    UUID ruleSetId;
    Pair<SubjectType, UUID> subject;
    Throwable throwable;
    AssociationMethod method;

    public BulkResponse(UUID ruleSetId, Pair<SubjectType, UUID> subject, AssociationMethod method, @Nullable Throwable throwable) {
      this.ruleSetId = ruleSetId;
      this.subject = subject;
      this.method = method;
      this.throwable = throwable;
    }

    public UUID getRuleSetId() {
      return ruleSetId;
    }

    public Pair<SubjectType, UUID> getSubject() {
      return subject;
    }

    public Throwable getThrowable() {
      return throwable;
    }

    public AssociationMethod getMethod() {
      return method;
    }

    /**
     * Success row: it has no throwable, so it lands in the 200 group for its method.
     */
    public static BulkResponse toBulkResponse(RuleSetAssociation ruleSetAssociation, AssociationMethod method) {
      return toBulkResponse(ruleSetAssociation, method, null);
    }

    public static BulkResponse toBulkResponse(RuleSetAssociation ruleSetAssociation,
                                              AssociationMethod method, @Nullable Throwable throwable) {
      return new BulkResponse(ruleSetAssociation.getRuleSetId(), ruleSetAssociation.getSubjectPair(),
          method, throwable);
    }
  }

  /**
   * Stream filter for POST rows: it returns true to keep the row for insertion, and on rejection
   * records a row and returns false. The self check comes before the duplicate check, so a caller
   * adding themselves while already linked gets 400, not 409.
   */
  private boolean validateAssociationToAdd(RuleSetAssociation associationToAdd,
      Set<Pair<SubjectType, UUID>> existingAssociationSubjects,
      List<BulkResponse> responseList) {
    final BulkResponse response = validateAssociation(associationToAdd, AssociationMethod.POST);
    if (response != null) {
      responseList.add(response);
      return false;
    }
    boolean existing = existingAssociationSubjects.contains(associationToAdd.getSubjectPair());
    if (existing) {
      responseList.add(BulkResponse.toBulkResponse(associationToAdd, AssociationMethod.POST,
          RuleSetAssociationAlreadyExistsException.withAssociation(associationToAdd)));
    }
    return !existing;
  }

  /**
   * Mirror of the add filter for DELETE rows: it keeps only subjects that are currently linked and
   * reports the rest as not found (404).
   */
  private boolean validateAssociationToDelete(RuleSetAssociation associationToDelete,
      Set<Pair<SubjectType, UUID>> existingAssociationSubjects,
      List<BulkResponse> responseList) {
    final BulkResponse response = validateAssociation(associationToDelete, AssociationMethod.DELETE);
    if (response != null) {
      responseList.add(response);
      return false;
    }
    boolean existing = existingAssociationSubjects.contains(associationToDelete.getSubjectPair());
    if (!existing) {
      responseList.add(BulkResponse.toBulkResponse(associationToDelete, AssociationMethod.DELETE,
          RuleSetAssociationNotFoundException.withAssociation(associationToDelete)));
    }
    return existing;
  }

  /**
   * Appends success rows for both sides, then one failure row per failed item under its exception;
   * it mutates and returns the list that already holds the pre-validation rejections.
   */
  private List<BulkResponse> consolidateResult(final List<BulkResponse> responseList,
      final BatchOperationResult<RuleSetAssociation> addResult,
      final BatchOperationResult<RuleSetAssociation> deleteResult) {
    responseList.addAll(
        addResult.getSuccessfulItems().stream()
            .map(ruleSetAssociation -> BulkResponse.toBulkResponse(ruleSetAssociation, AssociationMethod.POST))
            .collect(Collectors.toList()));
    responseList.addAll(
        deleteResult.getSuccessfulItems().stream()
            .map(ruleSetAssociation -> BulkResponse.toBulkResponse(ruleSetAssociation, AssociationMethod.DELETE))
            .collect(Collectors.toList())
    );
    addResult.getFailureDetails().forEach((exception, failedItems) -> {
      log.debug("Batch save failed.", exception);
      responseList.addAll(
          failedItems.stream().map(ruleSetAssociation -> {
            log.error("Failed to save {} because of {}", ruleSetAssociation, exception.getMessage());
            return BulkResponse.toBulkResponse(ruleSetAssociation, AssociationMethod.POST, exception);
          }).collect(Collectors.toList())
      );
    });
    deleteResult.getFailureDetails().forEach((exception, failedItems) -> {
      log.debug("Batch delete failed.", exception);
      responseList.addAll(
          failedItems.stream()
              .map(ruleSetAssociation -> {
                log.error("Failed to delete {} because of {}", ruleSetAssociation, exception.getMessage());
                return BulkResponse.toBulkResponse(ruleSetAssociation, AssociationMethod.DELETE, exception);
              }).collect(Collectors.toList())
      );
    });
    return responseList;
  }

  /**
   * Used in exceptionally: a failed add or delete call becomes a result with no successes and
   * every item failed under one exception, so each subject still gets a row and the other side of
   * the batch still completes. Non-runtime throwables are wrapped in RuntimeException because the
   * failure map is keyed by Exception.
   */
  private BatchOperationResult<RuleSetAssociation> mapFailures(List<RuleSetAssociation> associations, Throwable throwable) {
    Throwable t = ExceptionUtils.cleanseTop(throwable);
    Exception failure;
    if (t instanceof RuntimeException) {
      failure = (RuntimeException) t;
    } else {
      failure = new RuntimeException(t);
    }
    return new BatchOperationResult<>(Collections.emptyList(),
        Map.of(failure, associations));
  }

  /**
   * Loads the audit context for all successful user and group subjects in one call, then audits
   * creates and deletes concurrently; failed items are not audited.
   */
  private CompletableFuture<Void> auditSuccessfulResult(String tenantId,
      final BatchOperationResult<RuleSetAssociation> addResult,
      final BatchOperationResult<RuleSetAssociation> deletResult) {
    final ArrayList<RuleSetAssociation> allSuccessAssociations = new ArrayList<>(
        addResult.getSuccessfulItems());
    allSuccessAssociations.addAll(deletResult.getSuccessfulItems());
    return setAuditContext(tenantId, allSuccessAssociations)
        .thenCompose(ignored -> CompletableFutures.allOf(Arrays.asList(
            auditService.audit(addResult.getSuccessfulItems(), Audit.Type.CREATE),
            auditService.audit(deletResult.getSuccessfulItems(), Audit.Type.DELETE)))
        ).thenAccept(audits -> {
        });
  }

  /**
   * Sets the audit context for the one association, audits it with the given type, and yields the
   * same association so the chain can continue.
   */
  private CompletionStage<RuleSetAssociation> auditAssociation(RuleSetAssociation ruleSetAssociation, Audit.Type
      auditType) {
    return setAuditContext(ruleSetAssociation.getTenantId(), Arrays.asList(ruleSetAssociation))
        .thenCompose(ignored -> auditService.audit(Arrays.asList(ruleSetAssociation), auditType))
        .thenApply(audit -> ruleSetAssociation);
  }

  /**
   * Splits subjects into user and group uuids for the audit fetcher; client and resource subjects
   * are left out of both lists.
   */
  private CompletableFuture<Void> setAuditContext(String tenantId, List<RuleSetAssociation> ruleSetAssociations) {
    List<UUID> userIds = ruleSetAssociations.stream()
        .filter(association -> association.getSubjectType() == SubjectType.user)
        .map(RuleSetAssociation::getSubjectUUID)
        .collect(Collectors.toList());
    List<UUID> groupIds = ruleSetAssociations.stream()
        .filter(association -> association.getSubjectType() == SubjectType.group)
        .map(RuleSetAssociation::getSubjectUUID)
        .collect(Collectors.toList());
    return auditUserGroupFetcher.setAuditContext(tenantId, userIds, groupIds);
  }

  /**
   * Shared tail of the bulk delete paths: it audits the deleted items as DELETE, then evicts their
   * subjects.
   */
  private CompletableFuture<Void> postProcessDeletedAssociations(final String tenantId, UUID ruleSetId, List<RuleSetAssociation> ruleSetAssociations) {
    return setAuditContext(tenantId, ruleSetAssociations)
        .thenCompose(ignored -> auditService.audit(ruleSetAssociations, Audit.Type.DELETE)
            .thenApply(associations -> ruleSetAssociations))
        .thenComposeAsync(associations -> invalidateCacheForAssociations(tenantId, ruleSetId, associations), executor);
  }

  /**
   * Builds the per-tenant, per-subject-type external-cache key from the pattern constant;
   * invalidateEECacheForSubject deletes this key once for each subject type it evicts.
   */
  public String buildKey(String tenantId, SubjectType subjectType) {
    return new KeyBuilder(EECACHE_INTERNAL_RULESET_ASSOCIATIONS_KEY_PATTERN)
        .withTenantId(tenantId)
        .withVariable(TAG_SUBJECT_TYPE, subjectType)
        .build();
  }
}
