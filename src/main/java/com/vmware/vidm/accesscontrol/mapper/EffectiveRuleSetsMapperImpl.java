/*
 * Primary Spring bean for the effective rule-set mapper. It inherits the decorated rule-set
 * mapping and forwards subject-type conversion to the bean qualified as delegate.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class EffectiveRuleSetsMapperImpl extends EffectiveRuleSetsMapperDecorator {

    /**
     * Injected separately from the decorator's private field of the same name, which this class
     * cannot see; both receive the delegate bean.
     */
    @Autowired
    @Qualifier("delegate")
    private EffectiveRuleSetsMapper delegate;

    @Override
    public SubjectType toSubjectType(SubjectTypeTO subjectType) {
        return delegate.toSubjectType(subjectType);
    }
}
