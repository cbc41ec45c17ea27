/*
 * Finishes TokenRules around the delegate mapper. The delegate builds the object, then the rules
 * are remapped through the injected RuleInTokenMapper. Finally an expiry in epoch seconds is
 * stamped and the link is set to the given URI.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.TokenRules;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Decorator class for {@link EffectiveRulesInTokenMapper}.
 *
 */
public abstract class EffectiveRulesInTokenMapperDecorator implements EffectiveRulesInTokenMapper {

    @Autowired
    @Qualifier("delegate")
    private EffectiveRulesInTokenMapper delegate;

    @Autowired
    private RuleInTokenMapper ruleInTokenMapper;

    @Autowired
    private ServiceConfigProperties serviceConfigProperties;

    @Override
    public TokenRules toTokenRules(EffectiveRules rule, String rulesMeUri) {
        // The delegate returns null only when both arguments are null, and rule.getRules() on the
        // next line dereferences rule, so callers must pass a non-null rule.
        TokenRules tokenRules = delegate.toTokenRules(rule, rulesMeUri);
        tokenRules.setRules(ruleInTokenMapper.toTokenRule(rule.getRules()));
        tokenRules.setExpiry(getExpirationTimeInSeconds());
        tokenRules.setLink(rulesMeUri);
        return tokenRules;
    }

    private long getExpirationTimeInSeconds() {
        // Adds the configured rule expiry to the current time and converts to whole seconds by
        // integer division. For example, 1,700,000,000,500 ms plus 3,600,000 ms gives
        // 1,700,003,600 s.
        return (System.currentTimeMillis() + serviceConfigProperties.getRuleExpiryDurationInMilliseconds()) / 1000;
    }
}
