/*
 * Spring Data repository for rule set associations, each linking a rule set to a subject of a
 * SubjectType within one tenant. The finders look associations up by rule set, by one subject or
 * by sets of subjects. Several of them return model or projection types rather than the entity,
 * depending on what the caller reads.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetAssociationDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetIdRef;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RuleSetAssociationRepository extends JpaRepository<RuleSetAssociationDb, Integer> {

    /**
     * Single-result lookup of one exact association; it returns null when none exists.
     */
    RuleSetAssociationDb findByTenantIdAndRuleSetIdAndSubjectTypeAndSubjectUUID(
        String tenantId, UUID ruleSetId, SubjectType subjectType, UUID subjectUUID);

    /**
     * Only associations created strictly before createdDate are returned, for any of the listed
     * subjects.
     */
    List<RuleSetAssociation> findByTenantIdAndSubjectTypeAndSubjectUUIDInAndCreatedDateBefore(
        final String tenantId,
        final SubjectType subjectType,
        final List<UUID> subjectUUIDs,
        final LocalDateTime createdDate
    );

    List<RuleSetAssociationDb> findByTenantIdAndSubjectType(final String tenantId, SubjectType subjectType);

    /**
     * Returns a SubjectRuleSetAssociation for each association of the subject type whose rule set
     * id is outside ruleSetIds.
     */
    List<SubjectRuleSetAssociation> findByTenantIdAndSubjectTypeAndRuleSetIdNotIn(
        final String tenantId, final SubjectType subjectType, final Collection<UUID> ruleSetIds);

    /** All associations of the subject type, as the projection above: for an empty exclusion list. */
    List<SubjectRuleSetAssociation> findAllByTenantIdAndSubjectType(final String tenantId, final SubjectType subjectType);

    /**
     * The RuleSetIdRef return type decides what is read; the word between find and By is not a
     * criterion.
     */
    List<RuleSetIdRef> findRuleSetIdByTenantIdAndSubjectTypeAndSubjectUUIDIn(
        String tenantId,
        SubjectType subjectType,
        Collection<UUID> subjectUUIDs
    );

    List<RuleSetAssociation> findByTenantIdAndRuleSetId(String tenantId, UUID ruleSetId);

    /**
     * Answers whether any association references the rule set without loading the rows.
     */
    boolean existsByTenantIdAndRuleSetId(String tenantId, UUID ruleSetId);
    
    List<RuleSetAssociation> findByTenantIdAndSubjectTypeAndSubjectUUID(
        final String tenantId,
        final SubjectType subjectType, final UUID subjectUuid
    );

    /**
     * Same criteria as the finder above, returned as SubjectRuleSetAssociation instead of
     * RuleSetAssociation.
     */
    List<SubjectRuleSetAssociation> findAllByTenantIdAndSubjectTypeAndSubjectUUID(
        final String tenantId,
        final SubjectType subjectType,
        final UUID subjectUUID
    );
}
