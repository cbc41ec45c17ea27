/*
 * Stores and queries rule-set associations through RuleSetAssociationRepository; each one links a
 * rule set to a subject of some SubjectType within a tenant. Every repository call runs on the
 * dbOperationsExecutor pool and returns a CompletableFuture, and errors go to the base class's
 * convertAndThrow or convert. Single delete looks the row up by tenant, rule set, subject type and
 * subject UUID. Single add turns a DataIntegrityViolationException into
 * RuleSetAssociationAlreadyExistsException. The batch add and delete split their input by whether
 * the entity id is set and report the wrong half as failures in a BatchOperationResult rather than
 * failing the future. Models must come from the aRuleSetAssociation factory, since writes cast
 * them back to RuleSetAssociationDb.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.RuleSetAssociationDataService;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetAssociationDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetIdRef;
import com.vmware.vidm.accesscontrol.db.entity.SubjectRuleSetAssociationDb;
import com.vmware.vidm.accesscontrol.db.repository.RuleSetAssociationRepository;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationNotFoundException;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.Versioned;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.BatchOperationResult;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Nonnull
@TraceSubsegment
@Service
public class RuleSetAssociationDataServiceImpl extends AbstractDataServiceImpl implements
        RuleSetAssociationDataService {
    private static final Logger log = LoggerFactory.getLogger(RuleSetAssociationDataServiceImpl.class);
    /**
     * Keys into the map built by partitioningBy(PREDICATE_ID_NOT_NULL): true holds entities with
     * an id and false those without. Collectors.partitioningBy always fills both keys, so get
     * never returns null, even when one side is empty.
     */
    private static final Boolean ID_IS_NOT_NULL = true;
    private static final Boolean ID_IS_NULL = false;
    /**
     * An entity whose id is set counts as persisted: deleteAssociations deletes only these, and
     * addAssociations saves only the rest.
     */
    private static final Predicate<RuleSetAssociationDb> PREDICATE_ID_NOT_NULL =
            associationDb -> (associationDb.getId() != null);
    @Autowired
    private RuleSetAssociationRepository ruleSetAssociationRepository;
    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Override
    public RuleSetAssociation aRuleSetAssociation() {
        return new RuleSetAssociationDb();
    }

    @Override
    public SubjectRuleSetAssociation aSubjectRuleSetAssociation() {
        return new SubjectRuleSetAssociationDb();
    }

    @Override
    public CompletableFuture<Optional<RuleSetAssociation>> getAssociation(RuleSetAssociation ruleSetAssociation) {
        // Matches on tenant, rule set id, subject type and subject UUID and ignores any id on the
        // argument; a null from the repository becomes an empty Optional.
        return CompletableFuture.supplyAsync(() ->
                        ruleSetAssociationRepository.findByTenantIdAndRuleSetIdAndSubjectTypeAndSubjectUUID(
                                ruleSetAssociation.getTenantId(),
                                ruleSetAssociation.getRuleSetId(),
                                ruleSetAssociation.getSubjectType(),
                                ruleSetAssociation.getSubjectUUID()
                        ), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Void> deleteAssociation(RuleSetAssociation ruleSetAssociation) {
        // A missing row fails the future with RuleSetAssociationNotFoundException, which reaches
        // convertAndThrow like any other error. The fetched entity, not the argument, is deleted,
        // so the argument's id need not be set.
        return getAssociation(ruleSetAssociation)
                .thenApply(ruleSetAssociationOptional ->
                        ruleSetAssociationOptional.orElseThrow(
                                () -> RuleSetAssociationNotFoundException.withAssociation(ruleSetAssociation)))
                .thenAcceptAsync(ruleSetAssociationFetched ->
                                ruleSetAssociationRepository.delete(
                                        (RuleSetAssociationDb) ruleSetAssociationFetched), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<BatchOperationResult<RuleSetAssociation>> deleteAssociations(
            @Nullable List<RuleSetAssociation> ruleSetAssociations) {
        // Returns an already completed empty result, without using the pool, when there is nothing
        // to delete.
        if (ruleSetAssociations == null || ruleSetAssociations.isEmpty()) {
            return CompletableFuture.completedFuture(BatchOperationResult.empty());
        }

        // Each input is cast first, so a single non-entity element fails the whole batch through
        // the final exceptionally stage.
        return CompletableFuture
                .supplyAsync(() -> ruleSetAssociations.stream()
                        .map(this::asRuleSetAssociationDb)
                        .collect(Collectors.partitioningBy(PREDICATE_ID_NOT_NULL)), executor)
                .thenApplyAsync(associationsMapByNotNullId -> {
                    log.debug("Received associations to be deleted {}", associationsMapByNotNullId);
                    // All entities with an id are removed in one deleteAll call.
                    ruleSetAssociationRepository.deleteAll(
                            associationsMapByNotNullId.get(ID_IS_NOT_NULL)
                    );
                    return associationsMapByNotNullId;
                }, executor)
                .thenApply(associationsMapByNotNullId -> {
                    // Example: inputs A and B with ids and C without give a BatchOperationResult
                    // built from [A, B] and a failures map of one IllegalStateException to [C];
                    // copying into a List of RuleSetAssociation widens the element type for that
                    // map.
                    List<RuleSetAssociation> ruleSetsWithoutIds = associationsMapByNotNullId.get(ID_IS_NULL).stream()
                            .collect(Collectors.toList());
                    HashMap<Exception, List<RuleSetAssociation>> failures = new HashMap<>();
                    if (!ruleSetsWithoutIds.isEmpty()) {
                        log.error("Id field not set when trying to delete association {}", ruleSetsWithoutIds);
                        failures.put(new IllegalStateException(
                                        "Association to be deleted does not have Id field set"),
                                ruleSetsWithoutIds);
                    }

                    return new BatchOperationResult<>(
                            associationsMapByNotNullId.get(ID_IS_NOT_NULL),
                            failures
                    );
                })
                .exceptionally(e -> new BatchOperationResult<>(
                        new ArrayList<>(),
                        Map.of(convert(e), ruleSetAssociations)));
    }

    @Override
    public CompletableFuture<RuleSetAssociation> addAssociation(RuleSetAssociation ruleSetAssociation) {
        // withCreatedDate is applied before the cast, so the check in asRuleSetAssociationDb sees
        // whatever object it returns.
        return CompletableFuture.supplyAsync(
                () -> ruleSetAssociationRepository.save(
                        asRuleSetAssociationDb(ruleSetAssociation.withCreatedDate())
                ), executor
        )
                .exceptionally(e -> {
                    // When the cleansed exception is a DataIntegrityViolationException, such as a
                    // unique-key clash, it becomes RuleSetAssociationAlreadyExistsException for
                    // the argument; any other failure goes to convertAndThrow.
                    if (ExceptionUtils.cleanseTop(e) instanceof DataIntegrityViolationException) {
                        log.error("Could not add ruleset association", ExceptionUtils.cleanseTop(e));
                        throw RuleSetAssociationAlreadyExistsException.withAssociation(ruleSetAssociation);
                    }
                    return convertAndThrow(e);
                })
                .thenApply(a -> a);
    }

    @Override
    public CompletableFuture<BatchOperationResult<RuleSetAssociation>> addAssociations(
            @Nullable List<RuleSetAssociation> ruleSetAssociations) {
        if (ruleSetAssociations == null || ruleSetAssociations.isEmpty()) {
            return CompletableFuture.completedFuture(BatchOperationResult.empty());
        }

        return CompletableFuture
                .supplyAsync(() -> ruleSetAssociations.stream()
                        .map(ruleSetAssociation -> asRuleSetAssociationDb(ruleSetAssociation.withCreatedDate()))
                        .collect(Collectors.partitioningBy(PREDICATE_ID_NOT_NULL)), executor)
                .thenApplyAsync(associationsMapByIdNotNull -> {
                    // Only entities without an id are saved, all in one saveAll call; the result
                    // lists these input objects rather than the list that saveAll returns.
                    List<RuleSetAssociationDb> associationsToAdd = associationsMapByIdNotNull.get(ID_IS_NULL);
                    ruleSetAssociationRepository.saveAll(associationsToAdd);
                    List<RuleSetAssociation> ruleSetsWithIds = associationsMapByIdNotNull.get(ID_IS_NOT_NULL).stream()
                            .collect(Collectors.toList());

                    HashMap<Exception, List<RuleSetAssociation>> failures = new HashMap<>();
                    // Example: new entities A and B plus C with an id saves A and B and reports C
                    // under one IllegalStateException; a failure while casting or saving instead
                    // reports every input against the exception from convert.
                    if (!ruleSetsWithIds.isEmpty()) {
                        log.error("Id field set when trying to add association {}", ruleSetsWithIds);
                        failures.put(
                                new IllegalStateException("Association to be added already has Id field set"),
                                ruleSetsWithIds
                        );
                    }

                    return new BatchOperationResult<>(associationsToAdd, failures);
                }, executor)
                .exceptionally(e -> new BatchOperationResult<>(
                                new ArrayList<>(),
                                Map.of(convert(e),
                                        ruleSetAssociations)
                        )
                );
    }

    @Override
    public CompletableFuture<List<RuleSetAssociation>> getAllAssociationsByRuleSetId(String tenantId,
                                                                                     UUID ruleSetId) {
        return CompletableFuture
                .supplyAsync(() ->
                        ruleSetAssociationRepository.findByTenantIdAndRuleSetId(tenantId, ruleSetId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Set<UUID>> getGroupsWithAssociations(String tenantId) {
        // Reads every group-type association for the tenant and keeps only the subject UUIDs, so a
        // group linked to several rule sets appears once.
        return CompletableFuture
                .supplyAsync(() -> ruleSetAssociationRepository.findByTenantIdAndSubjectType(
                        tenantId, SubjectType.group
                ), executor)
                .thenApply(associations -> associations.stream()
                        .map(RuleSetAssociationDb::getSubjectUUID)
                        .collect(Collectors.toSet()))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Set<UUID>> getRuleSetIdsWithAssociationsToSubjects(String tenantId,
                                                                                SubjectType subjectType,
                                                                                Set<UUID> subjectIds) {
        // The repository returns RuleSetIdRef projections; collecting them into a set removes
        // duplicates when several of the given subjects share a rule set.
        return CompletableFuture
                .supplyAsync(() -> ruleSetAssociationRepository
                        .findRuleSetIdByTenantIdAndSubjectTypeAndSubjectUUIDIn(
                                tenantId, subjectType, subjectIds), executor)
                .thenApply(ruleSetIdRefs ->
                        ruleSetIdRefs.stream().map(RuleSetIdRef::getRuleSetId).collect(Collectors.toSet()))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Boolean> hasAssociationsByRuleSetId(String tenantId, UUID ruleSetId) {
        return CompletableFuture.supplyAsync(() ->
                        ruleSetAssociationRepository.existsByTenantIdAndRuleSetId(tenantId, ruleSetId),
                executor)
                .thenApply(associationExists -> associationExists)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<SubjectRuleSetAssociation>> getSubjectRuleSetAssociations(String tenantId,
                                                                                            SubjectType subjectType,
                                                                                            Collection<UUID>
                                                                                                    ruleSetUuidsToIgnore) {
        // Associations whose rule set is in ruleSetUuidsToIgnore are left out. An empty list would be bound as
        // "not in (null)", which matches no row, so it reads all associations of the type instead.
        return CompletableFuture.supplyAsync(
                () -> ruleSetUuidsToIgnore.isEmpty()
                        ? ruleSetAssociationRepository.findAllByTenantIdAndSubjectType(tenantId, subjectType)
                        : ruleSetAssociationRepository.findByTenantIdAndSubjectTypeAndRuleSetIdNotIn(
                        tenantId, subjectType, ruleSetUuidsToIgnore), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<SubjectRuleSetAssociation>> getSubjectRuleSetAssociations(String tenantId,
                                                                                            SubjectType subjectType,
                                                                                            UUID subjectId) {
        // Unlike the other overload, this narrows to one subject and excludes no rule sets.
        return CompletableFuture.supplyAsync(
                () -> ruleSetAssociationRepository.findAllByTenantIdAndSubjectTypeAndSubjectUUID(
                        tenantId, subjectType, subjectId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<RuleSetAssociation>> getRuleSetAssociations(String tenantId, SubjectType subjectType,
                                                                            UUID subjectId) {
        // Uses the same filter as the single-subject getSubjectRuleSetAssociations, but the
        // repository method returns each row as a RuleSetAssociation.
        return CompletableFuture.supplyAsync(
                        () -> ruleSetAssociationRepository.findByTenantIdAndSubjectTypeAndSubjectUUID(tenantId,
                                subjectType, subjectId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<RuleSetAssociation>> getRuleSetAssociationsWithSubjectUUIDInAndDateBefore(
            String tenantId, SubjectType subjectType, List<UUID> subjectUUIDs, LocalDateTime localDateTime) {
        // Limits to the listed subject UUIDs and to rows whose createdDate is before the given
        // time; Spring Data's Before keyword is a strict comparison, so a row created exactly at
        // that instant is left out.
        return CompletableFuture.supplyAsync(
                        () -> ruleSetAssociationRepository.findByTenantIdAndSubjectTypeAndSubjectUUIDInAndCreatedDateBefore(
                                tenantId,
                                subjectType,
                                subjectUUIDs,
                                localDateTime), executor)
                .exceptionally(this::convertAndThrow);

    }

    /**
     * Takes Versioned so it accepts both a raw argument and the result of withCreatedDate; a
     * non-entity fails with IllegalArgumentException, and a null fails with NullPointerException
     * from getClass.
     */
    private RuleSetAssociationDb asRuleSetAssociationDb(Versioned obj) {
        if (!(obj instanceof RuleSetAssociationDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (RuleSetAssociationDb) obj;
    }
}
