/*
 * Concrete rule-set mapper marked @Primary, so unqualified injections of RuleSetMapper receive it.
 * The outbound conversions come from the link-adding parent, and the two inbound conversions pass
 * straight to the "delegate" mapper unchanged.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class RuleSetMapperImpl extends RuleSetMapperDecorator {

    /**
     * Held separately because the parent's delegate field is private; it is resolved by the same
     * "delegate" qualifier.
     */
    @Autowired
    @Qualifier("delegate")
    private RuleSetMapper delegate;

    @Override
    public RuleSetDb fromMedia(RuleSetMedia source) {
        return delegate.fromMedia(source);
    }


    @Override
    public RuleSetDb fromMediaV2(RuleSetV2Media source) {
        RuleSetDb impl = delegate.fromMediaV2(source);
        return impl;
    }
}
