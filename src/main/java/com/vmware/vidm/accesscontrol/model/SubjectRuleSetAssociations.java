/*
 * Wraps a list of SubjectRuleSetAssociation; the no-argument constructor leaves it null, and
 * withAssociations replaces it with the caller's list and returns this for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.List;

public class SubjectRuleSetAssociations {
    private List<SubjectRuleSetAssociation> associations;

    public SubjectRuleSetAssociations() {
    }

    public SubjectRuleSetAssociations(List<SubjectRuleSetAssociation> associations) {
        this.associations = associations;
    }

    public SubjectRuleSetAssociations withAssociations(final List<SubjectRuleSetAssociation> resourceToRuleSetAssociations) {
        this.associations = resourceToRuleSetAssociations;
        return this;
    }

    public List<SubjectRuleSetAssociation> getAssociations() {
        return associations;
    }
}
