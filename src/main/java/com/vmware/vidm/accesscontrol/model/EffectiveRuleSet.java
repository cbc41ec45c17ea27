package com.vmware.vidm.accesscontrol.model;

import java.util.UUID;

/**
 * POJO holding the key attributes of a subject's effective ruleset.
 */
public class EffectiveRuleSet {
    /**
     * The ruleset's ID.
     */
    private UUID ruleSetId;
    
    /**
     * The name of the ruleset.
     */
    private String ruleSetName;
    
    /**
     * A brief description of the ruleset.
     */
    private String ruleSetDescription;
    
    /**
     * Flag for whether the subject's ruleset is directly associated with it.
     */
    private boolean directAssociation;
    
    /**
     * Returns the rule set id.
     *
     * @return the ruleSetId
     */
    public UUID getRuleSetId() {
        // Null until withId is called; this class has no plain setter for it.
        return ruleSetId;
    }
    
    /**
     * Sets the rule set id.
     *
     * @param ruleSetId the ruleSetId to set
     */
    public EffectiveRuleSet withId(final UUID ruleSetId) {
        // The fluent setters return this, so a ruleset can be built in one chained expression.
        this.ruleSetId = ruleSetId;
        return this;
    }

    /**
     * Returns the rule set name.
     *
     * @return the ruleSetName
     */
    public String getRuleSetName() {
        return ruleSetName;
    }
    
    /**
     * Sets the rule set name.
     *
     * @param ruleSetName the ruleSetName to set
     */
    public EffectiveRuleSet named(final String ruleSetName) {
        this.ruleSetName = ruleSetName;
        return this;
    }
    
    /**
     * Returns the rule set description.
     *
     * @return the ruleSetDescription
     */
    public String getRuleSetDescription() {
        return ruleSetDescription;
    }
    
    /**
     * Sets the rule set description.
     *
     * @param ruleSetDescription the ruleSetDescription to set
     */
    public EffectiveRuleSet withDescription(final String ruleSetDescription) {
        this.ruleSetDescription = ruleSetDescription;
        return this;
    }
    
    /**
     * Returns the rule set directAssociation.
     *
     * @return the directAssociation
     */
    public boolean isDirectAssociation() {
        return directAssociation;
    }
    
    /**
     * Sets the rule set directAssociation.
     *
     * @param directAssociation the directAssociation to set
     */
    public EffectiveRuleSet directAssociation(final boolean directAssociation) {
        // Defaults to false until set; the fluent name differs from the getter
        // isDirectAssociation.
        this.directAssociation = directAssociation;
        return this;
    }
    
    @Override
    public String toString() {
        // Unset fields print as null, and name and description sit in single quotes, so a fresh
        // instance prints "EffectiveRuleSet{ruleSetId=null, ruleSetName='null',
        // ruleSetDescription='null', directAssociation=false}".
        final StringBuilder sb = new StringBuilder();
        sb.append("EffectiveRuleSet").append("{");
        sb.append("ruleSetId=").append(this.ruleSetId);
        sb.append(", ruleSetName='").append(this.ruleSetName).append('\'');
        sb.append(", ruleSetDescription='").append(this.ruleSetDescription).append('\'');
        sb.append(", directAssociation=").append(this.directAssociation);
        sb.append('}');
        return sb.toString();
    }
    
}
