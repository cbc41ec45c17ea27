/*
 * Base mapping that the decorator uses as its delegate. It returns null only when both arguments
 * are null; otherwise it returns a new TokenRules whose rules come from RuleInTokenMapper when a
 * rule is given. The URI argument is not used here.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.TokenRules;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class EffectiveRulesInTokenMapperImpl_ implements EffectiveRulesInTokenMapper {

    /**
     * Injected by type without a qualifier, so the primary, decorated rule mapper is used here and
     * conditions are filled.
     */
    @Autowired
    private RuleInTokenMapper ruleInTokenMapper;

    @Override
    public TokenRules toTokenRules(EffectiveRules rule, String rulesMeUri) {
        if ( rule == null && rulesMeUri == null ) {
            return null;
        }

        TokenRules tokenRules = new TokenRules();

        if ( rule != null ) {
            tokenRules.setRules( ruleInTokenMapper.toTokenRule( rule.getRules() ) );
        }

        return tokenRules;
    }
}
