/*
 * Primary RuleSetAssociationsMapper bean that forwards every mapping to the delegate-qualified
 * plain mapper except toMedia(RuleSetAssociations). That method is inherited from the decorator,
 * so the self link is added. The class injects its own delegate because the decorator's field is
 * private and cannot be seen here. Because it is primary, it is what unqualified injection of the
 * mapper receives.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AssociationMethodTO;
import com.vmware.vidm.accesscontrol.AssociationOperationRequestTO;
import com.vmware.vidm.accesscontrol.AssociationOperationResponseTO;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.model.AssociationMethod;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociationsOperationsResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class RuleSetAssociationsMapperImpl extends RuleSetAssociationsDecorator {

    /**
     * Selected by the delegate qualifier, so it resolves to the plain mapper rather than to this
     * primary bean.
     */
    @Autowired
    @Qualifier(value="delegate")
    private RuleSetAssociationsMapper delegate;

    /**
     * Forwards straight to the delegate; no self link or other post-processing applies to inbound
     * mapping.
     */
    @Override
    public RuleSetAssociations fromMedia(RuleSetAssociationsMedia media) {
        return this.delegate.fromMedia(media);
    }

    @Override
    public RuleSetAssociations fromMedia(AssociationOperationRequestTO associateRequest) {
        return this.delegate.fromMedia(associateRequest);
    }

    @Override
    public List<RuleSetAssociations> fromMedia(List<AssociationOperationRequestTO> associateRequests) {
        return this.delegate.fromMedia(associateRequests);
    }

    /**
     * A plain forward like the rest; only the rule set association toMedia overload gets the
     * decorator's handling.
     */
    @Override
    public AssociationMethodTO toMedia(AssociationMethod associationMethod) {
        return this.delegate.toMedia(associationMethod);
    }

    @Override
    public AssociationMethod fromMedia(AssociationMethodTO associationMethodTO) {
        return this.delegate.fromMedia(associationMethodTO);
    }

    @Override
    public AssociationOperationResponseTO toMedia(RuleSetAssociationsOperationsResponse associateOperationsResponse) {
        return this.delegate.toMedia(associateOperationsResponse);
    }

    @Override
    public List<AssociationOperationResponseTO> toMedia(List<RuleSetAssociationsOperationsResponse> associateOperationsResponse) {
        return this.delegate.toMedia(associateOperationsResponse);
    }
}
