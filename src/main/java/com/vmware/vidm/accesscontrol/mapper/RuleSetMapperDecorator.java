/*
 * Wraps the rule-set mapper injected under the "delegate" qualifier and adds hypermedia links to
 * its output. The single-item methods take the delegate's media and set a self link plus an
 * "associations" link, both built from the media id. The list methods route each element through
 * those single-item methods, so every element gets its links. Methods not overridden here are left
 * to subclasses.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class RuleSetMapperDecorator implements RuleSetMapper {

    @Autowired
    @Qualifier("delegate")
    private RuleSetMapper delegate;

    /**
     * For a rule set with id r1 the self URI is "/acs/rulesets/r1" and the associations link is
     * "/acs/associations/rulesets/r1"; the source must be non-null, since the media's id is read.
     */
    @Override
    public RuleSetMedia toMedia(RuleSet source) {

        RuleSetMedia media = delegate.toMedia(source);
        return (RuleSetMedia) media.withSelfUri("/acs/rulesets/" + media.getId())
                .withUriAdded("associations", "/acs/associations/rulesets/" + media.getId());
    }

    @Override
    public RuleSetV2Media toMediaV2(RuleSet source) {
        RuleSetV2Media media = delegate.toMediaV2(source);
        return (RuleSetV2Media) media.withSelfUri("/acs/rulesets/" + media.getId())
                .withUriAdded("associations", "/acs/associations/rulesets/" + media.getId());
    }

    @Override
    public List<RuleSetMedia> toMedia(List<RuleSet> source) {
        if (source == null) {
            return null;
        }

        // Uses this::toMedia rather than the delegate's list method, so each element passes
        // through the link-adding step.
        return source.stream().map(this::toMedia).collect(Collectors.toList());
    }

    @Override
    public List<RuleSetV2Media> toMediaV2(List<RuleSet> source) {
        if (source == null) {
            return null;
        }

        return source.stream().map(this::toMediaV2).collect(Collectors.toList());
    }
}
