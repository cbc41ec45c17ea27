/*
 * Decorates the plain effective-rules mapping: the delegate builds the base media, then toMedia
 * attaches an auth-token rule holding the converted rules and an expiry in epoch seconds, and
 * finally sets a self URI built from the subject type and id. The delegate, rule mapper and
 * configuration are injected by Spring.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AuthTokenRuleTO;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * MapStruct decorator class for EffectiveRulesMapper
 */
// Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
public abstract class EffectiveRulesMapperDecorator implements EffectiveRulesMapper {

	/**
	 * Resolves to the bean qualified "delegate", which does the plain copy; without the qualifier
	 * the primary bean, this decorator's subclass, would be picked.
	 */
	@Autowired
	@Qualifier("delegate")
	private EffectiveRulesMapper delegate;

	@Autowired
	private RuleMapper ruleMapper;

	@Autowired
	private ServiceConfigProperties serviceConfigProperties;

	@Override
	public EffectiveRulesMedia toMedia(EffectiveRules effectiveRules) {
		EffectiveRulesMedia media = delegate.toMedia(effectiveRules);
		AuthTokenRuleTO authTokenRuleTO = new AuthTokenRuleTO()
				.withRules(ruleMapper.toRest(effectiveRules.getRules()))
				.expiresAt(getExpirationTimeInSeconds());
		media.setAuthTokenRule(authTokenRuleTO);
		// For a user subject whose id prints as 42, the self URI is "/acs/rules/user/42".
		return (EffectiveRulesMedia) media.withSelfUri("/acs/rules/" + effectiveRules.getSubjectType().name() + "/" + effectiveRules.getSubjectId().toString());
	}

	private long getExpirationTimeInSeconds() {
		// Epoch seconds, truncated: with now at 10,500 ms and an expiry of 3,600,000 ms the result
		// is 3,610.
		return (System.currentTimeMillis() + serviceConfigProperties.getRuleExpiryDurationInMilliseconds())/1000;
	}
}
