/*
 * Wraps the plain rule-set mapping. The injected delegate copies the basic fields, then this class
 * adds a rule-set URI. Rule sets attached directly to the subject also get an association URI.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.EffectiveRuleSetTO;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class EffectiveRuleSetsMapperDecorator implements EffectiveRuleSetsMapper {

    @Autowired
    @Qualifier("delegate")
    private EffectiveRuleSetsMapper delegate;

    @Override
    public EffectiveRuleSetTO fromEffectiveRuleSet(EffectiveRuleSet ruleSet, SubjectTypeTO subjectType, UUID subjectId) {
        // ruleSet must be non-null, because its id is read right after the delegate call.
        EffectiveRuleSetTO rs = delegate.fromEffectiveRuleSet(ruleSet, subjectType, subjectId);

        rs.withRuleSetUri(asRuleSetUri(ruleSet.getRuleSetId()));
        rs.setRuleSetId(ruleSet.getRuleSetId());
        // Only direct associations get an association URI; for other rule sets it stays unset.
        if (ruleSet.isDirectAssociation()) {
            rs.withRuleSetAssociationUri(asRuleAssociationUrl(ruleSet.getRuleSetId(), subjectType, subjectId));
        }
        return rs;
    }

    private URI asRuleSetUri(UUID ruleSetId) {
        // A rule set id R yields the relative URI /acs/rulesets/R.
        return UriBuilder.fromUri("/acs/rulesets/{id}").build(ruleSetId);
    }

    /**
     * A user subject with rule set id R and subject id S gives
     * /acs/associations/rulesets/R/user/S. subjectType must be non-null here, since its name() is
     * taken.
     */
    private URI asRuleAssociationUrl(UUID ruleSetId, SubjectTypeTO subjectType, UUID subjectId) {
        return
            UriBuilder.fromUri("/acs/associations/rulesets/{ruleset_id}/{subject_type}/{subject_id}").
                build(ruleSetId, subjectType.name(), subjectId);
    }
}
