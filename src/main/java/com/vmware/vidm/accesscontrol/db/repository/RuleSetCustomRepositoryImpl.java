/*
 * Saves the rule set first and then an association linking it to the default resource for the
 * tenant. Both saves run in one transaction, so a runtime failure in the second rolls back the
 * first.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetAssociationDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RuleSetCustomRepositoryImpl implements RuleSetCustomRepository {

    private final RuleSetRepository ruleSetRepository;
    private final RuleSetAssociationRepository ruleSetAssociationRepository;

    @Autowired
    public RuleSetCustomRepositoryImpl(
        final RuleSetRepository ruleSetRepository,
        final RuleSetAssociationRepository ruleSetAssociationRepository
    ) {
        this.ruleSetRepository = ruleSetRepository;
        this.ruleSetAssociationRepository = ruleSetAssociationRepository;
    }

    @Override
    @Transactional
    public RuleSet createTenantRuleSetAndAssociations(
        final String tenantId,
        final RuleSetDb defaultRuleSet,
        final UUID defaultResourceUuid
    ) {
        // The association needs the rule set's id, so the rule set is saved first and the id is
        // read from the value that save returns.
        final RuleSet insertedRuleSet = ruleSetRepository.save(defaultRuleSet);

        // The tenant comes from the tenantId parameter, not from defaultRuleSet, and the creation
        // date is set at this point.
        final RuleSetAssociationDb defaultRuleSetAssociation = (RuleSetAssociationDb) new RuleSetAssociationDb()
            .withTenantId(tenantId)
            .withResource(defaultResourceUuid)
            .withRuleSetId(insertedRuleSet.getId())
            .withCreatedDate();

        ruleSetAssociationRepository.save(defaultRuleSetAssociation);
        // The saved rule set is returned; the association is not returned to the caller.
        return insertedRuleSet;
    }
}
