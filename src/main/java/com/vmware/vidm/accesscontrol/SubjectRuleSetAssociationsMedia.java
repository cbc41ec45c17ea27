/*
 * Groups a list of subject-to-rule-set associations into one media body under its own vendor media
 * type string. The list starts empty, and the constructor and withSubjectAssociationTO replace it.
 * The getter returns that same list object on every path.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * This class captures all subjectRuleSetAssociations of RuleSet Media.
 */
@Schema(name = "SubjectRuleSetAssociationsMedia", description = "Media for Subject to RuleSet associations")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectRuleSetAssociationsMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.subject.ruleset" +
                                            ".associations+json";

    private List<SubjectRuleSetAssociationTO> associations = new ArrayList<>();

    public SubjectRuleSetAssociationsMedia() {
    }

    public SubjectRuleSetAssociationsMedia(List<SubjectRuleSetAssociationTO> associations) {
        // Stores the caller's list reference as given, so later changes to that list show through
        // this media, and a null argument leaves the field null.
        this.associations = associations;
    }

    public List<SubjectRuleSetAssociationTO> getSubjectAssociationTO() {
        return associations;
    }

    public SubjectRuleSetAssociationsMedia withSubjectAssociationTO(
            List<SubjectRuleSetAssociationTO> subjectRuleSetAssociationTO) {
        this.associations = subjectRuleSetAssociationTO;
        return this;
    }

    /**
     * Defers to AbstractMediaType, so the associations list takes no part in equality or hashing
     * at this level.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
