/*
 * Primary EffectiveRulesMapper bean, so injection sites get the decorated toMedia; it supplies
 * toSubjectType, which the abstract decorator leaves open, by forwarding to the delegate bean.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

//Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
@Component
@Primary
public class EffectiveRulesMapperImpl extends EffectiveRulesMapperDecorator {
	/**
	 * Injected again because the decorator's delegate field is private and not visible here.
	 */
	@Autowired
	@Qualifier("delegate")
	private EffectiveRulesMapper delegate;

	@Override
	public SubjectType toSubjectType(SubjectTypeTO subjectType) {
		return delegate.toSubjectType(subjectType);
	}

}
