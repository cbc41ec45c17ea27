/*
 * Adds the self link that the generated association mapper ignores and delegates the rest of
 * toMedia to the plain mapper.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class RuleSetAssociationsDecorator implements RuleSetAssociationsMapper {

    @Autowired
    @Qualifier(value="delegate")
    private RuleSetAssociationsMapper delegate;

    @Override
    public RuleSetAssociationsMedia toMedia(RuleSetAssociations ruleSetAssociations) {
        RuleSetAssociationsMedia media = this.delegate.toMedia(ruleSetAssociations);
        // The link is built from the source's rule set id, so an id of 42 yields
        // /acs/associations/rulesets/42.
        media.withSelfUri(String.format("/acs/associations/rulesets/%s", ruleSetAssociations.getRuleSetId()));
        return media;
    }

}
