/*
 * Plain mapping registered under the delegate qualifier, which is the bean the decorator injects.
 * It copies the rule set's name, description and id into a new transfer object. Subject types are
 * mapped constant by constant.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.EffectiveRuleSetTO;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class EffectiveRuleSetsMapperImpl_ implements EffectiveRuleSetsMapper {

    @Override
    public EffectiveRuleSetTO fromEffectiveRuleSet(EffectiveRuleSet ruleSet, SubjectTypeTO subjectType, UUID subjectId) {
        // Null is returned only when all three arguments are null. If only subjectType or
        // subjectId is present, an empty transfer object comes back, since neither is copied into
        // it.
        if ( ruleSet == null && subjectType == null && subjectId == null ) {
            return null;
        }

        EffectiveRuleSetTO exhibitedEffectiveRuleSetTO = new EffectiveRuleSetTO();

        if ( ruleSet != null ) {
            exhibitedEffectiveRuleSetTO.setRuleSetName( ruleSet.getRuleSetName() );
            exhibitedEffectiveRuleSetTO.setRuleSetDescription( ruleSet.getRuleSetDescription() );
            exhibitedEffectiveRuleSetTO.setRuleSetId( ruleSet.getRuleSetId() );
        }

        return exhibitedEffectiveRuleSetTO;
    }

    @Override
    public SubjectType toSubjectType(SubjectTypeTO subjectType) {
        if ( subjectType == null ) {
            return null;
        }

        SubjectType subjectType1;

        // Each listed constant maps to the SubjectType constant of the same name; any other
        // SubjectTypeTO constant reaches the default and throws IllegalArgumentException.
        switch ( subjectType ) {
            case user:
                subjectType1 = SubjectType.user;
                break;
            case group:
                subjectType1 = SubjectType.group;
                break;
            case client:
                subjectType1 = SubjectType.client;
                break;
            case resource:
                subjectType1 = SubjectType.resource;
                break;
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + subjectType );
        }

        return subjectType1;
    }
}
