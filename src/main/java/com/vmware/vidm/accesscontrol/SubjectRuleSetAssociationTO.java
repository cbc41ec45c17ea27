/*
 * Carries one link between a rule set and a subject, each identified by a UUID, as a JSON-bound
 * transfer object. Jackson fills it through the no-argument constructor and the setters, and it
 * skips unknown properties. Code can use the two-argument constructor or the chaining with methods
 * instead.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(name = "SubjectRuleSetAssociation")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectRuleSetAssociationTO {

    private UUID ruleSetId;

    private UUID subjectUUID;

    /**
     * Needed by Jackson, which creates the object empty and then calls the setters; both IDs stay
     * null until they are set.
     */
    public SubjectRuleSetAssociationTO() {
    }

    public SubjectRuleSetAssociationTO(UUID ruleSetId, UUID subjectUUID) {
        this.ruleSetId = ruleSetId;
        this.subjectUUID = subjectUUID;
    }

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "25a74851-b6ad-4f4f-a554-d1d800f333e5",
            description = "UUID of the RuleSet")
    public UUID getRuleSetId() {
        return ruleSetId;
    }

    public void setRuleSetId(UUID ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    public SubjectRuleSetAssociationTO withRuleSetId(UUID ruleSetId) {
        setRuleSetId(ruleSetId);
        return this;
    }

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "5547149e-3a66-4910-b9ef-6ead3577ef01",
            description = "UUID of the Subject")
    public UUID getSubjectUUID() {
        return subjectUUID;
    }

    public void setSubjectUUID(UUID subjectUuid) {
        this.subjectUUID = subjectUuid;
    }

    public SubjectRuleSetAssociationTO withSubjectUUID(UUID subjectUuid) {
        setSubjectUUID(subjectUuid);
        return this;
    }

    /**
     * Unset fields print as null. Equals and hashCode are not overridden, so two instances holding
     * the same IDs still compare unequal.
     */
    @Override
    public String toString() {
        return "SubjectRuleSetAssociationTO{"
               + "ruleSetId=" + ruleSetId
               + ", subjectUUID=" + subjectUUID
               + '}';
    }
}
