package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.persistence.BatchOperationResult;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Service interface for managing rule set associations
 */
@Nonnull
public interface RuleSetAssociationDataService {

    RuleSetAssociation aRuleSetAssociation();

    SubjectRuleSetAssociation aSubjectRuleSetAssociation();

    /**
     * The association argument serves as the lookup key. The result is empty when no matching
     * association exists.
     */
    CompletableFuture<Optional<RuleSetAssociation>> getAssociation(RuleSetAssociation association);

    CompletableFuture<Void> deleteAssociation(RuleSetAssociation association);

    /**
     * Batch delete returns a BatchOperationResult rather than Void, so callers read the outcome
     * from it.
     */
    CompletableFuture<BatchOperationResult<RuleSetAssociation>> deleteAssociations(List<RuleSetAssociation> associations);

    CompletableFuture<RuleSetAssociation> addAssociation(RuleSetAssociation association);

    /**
     * Batch add returns a BatchOperationResult rather than the saved items.
     */
    CompletableFuture<BatchOperationResult<RuleSetAssociation>> addAssociations(List<RuleSetAssociation> associations);

    CompletableFuture<List<RuleSetAssociation>> getAllAssociationsByRuleSetId(String tenantId, UUID ruleSetId);

    CompletableFuture<Set<UUID>> getGroupsWithAssociations(String tenantId);

    /**
     * Returns the ids of the rule sets associated with the given subjects of the given type. An
     * empty input set can only give an empty result.
     */
    CompletableFuture<Set<UUID>> getRuleSetIdsWithAssociationsToSubjects(String tenantId, SubjectType subjectType, Set<UUID> subjectIds);

    CompletableFuture<Boolean> hasAssociationsByRuleSetId(String tenantId, UUID ruleSetId);

    /**
     * Collection overload: the associations of all subjects of one type, leaving out those whose
     * rule set is in ruleSetUuidsToIgnore.
     */
    CompletableFuture<List<SubjectRuleSetAssociation>> getSubjectRuleSetAssociations(String tenantId, SubjectType subjectType, Collection<UUID> ruleSetUuidsToIgnore);

    CompletableFuture<List<SubjectRuleSetAssociation>> getSubjectRuleSetAssociations(String tenantId, SubjectType subjectType, UUID subjectId);

    CompletableFuture<List<RuleSetAssociation>> getRuleSetAssociations(String tenantId, SubjectType subjectType, UUID subjectId);

    /**
     * The date is a LocalDateTime with no zone, so it must use the same zone convention as the
     * stored association dates.
     */
    CompletableFuture<List<RuleSetAssociation>> getRuleSetAssociationsWithSubjectUUIDInAndDateBefore(String tenantId, SubjectType subjectType, List<UUID> assignedUsers, LocalDateTime date);
}
