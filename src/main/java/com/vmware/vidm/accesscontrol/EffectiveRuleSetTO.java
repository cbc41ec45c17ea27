/*
 * Describes one rule set that applies to a subject: its name, its description, two URIs and its
 * UUID. Fields can be filled through the fluent named and with* methods, which return this, or
 * through the plain setters, and both write the same fields. Jackson ignores unknown JSON
 * properties when reading it. The class does not override equals or hashCode, so instances compare
 * by identity.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.UUID;

@Schema(name = "EffectiveRuleSet", description = "Effective RuleSets for a subject (user, oauthclient etc)")
@JsonIgnoreProperties(ignoreUnknown = true)
public class EffectiveRuleSetTO {

    private String ruleSetName;
    private String ruleSetDescription;
    /**
     * This is null when the subject has no direct association with the rule set, and toString then
     * prints " indirect link " in its place.
     */
    private URI ruleSetAssociationUri;
    private URI ruleSetUri;
    private UUID ruleSetId;

    public EffectiveRuleSetTO() {
    }

    /**
     * The fluent methods can be chained, for example new
     * EffectiveRuleSetTO().named("n").withRuleId(id). withRuleId writes ruleSetId, the same field
     * that setRuleSetId writes.
     */
    public EffectiveRuleSetTO named(String ruleSetName) {
        this.ruleSetName = ruleSetName;
        return this;
    }

    public EffectiveRuleSetTO withDescription(String ruleSetDescription) {
        this.ruleSetDescription = ruleSetDescription;
        return this;
    }

    public EffectiveRuleSetTO withRuleSetUri(URI ruleSetUri) {
        this.ruleSetUri = ruleSetUri;
        return this;
    }

    public EffectiveRuleSetTO withRuleSetAssociationUri(URI ruleSetAssociationUri) {
        this.ruleSetAssociationUri = ruleSetAssociationUri;
        return this;
    }

    public EffectiveRuleSetTO withRuleId(UUID ruleSetId) {
        this.ruleSetId = ruleSetId;
        return this;
    }

    /**
     * Setters which take values without return types.
     */

    public void setRuleSetName(String ruleSetName) {
        this.ruleSetName = ruleSetName;
    }

    public void setRuleSetDescription(String ruleSetDescription) {
        this.ruleSetDescription = ruleSetDescription;
    }

    public void setRuleSetAssociationUri(URI ruleSetAssociationUri) {
        this.ruleSetAssociationUri = ruleSetAssociationUri;
    }

    public void setRuleSetUri(URI ruleSetUri) {
        this.ruleSetUri = ruleSetUri;
    }

    public void setRuleSetId(UUID ruleSetId) {
        this.ruleSetId = ruleSetId;
    }


    @Schema(description = "The name of the rule set.")
    public String getRuleSetName() {
        return ruleSetName;
    }

    @Schema(description = "The description of the rule set.")
    public String getRuleSetDescription() {
        return ruleSetDescription;
    }

    @Schema(description = "The relative URI of the rule set. " +
            "This URI can be used to get all the information for that rule set.",
            example = "\"/acs/rulesets/da7f01e0-85f3-44d1-b6fa-c2bdc3ded4e2\"")
    public URI getRuleSetUri() {
        return ruleSetUri;
    }

    @Schema(description = "The relative URI of the rule set association. This will only be populated if there is " +
            "a direct association between the subject and the rule set. Otherwise it will be null.")
    public URI getRuleSetAssociationUri() {
        return ruleSetAssociationUri;
    }

    @Schema(description = "The unique identifier of a ruleset")
    public UUID getRuleSetId() {
        return ruleSetId;
    }

    /**
     * Fields that are null print as "null", except the association URI. For example, with only the
     * name "r1" set, the output is "EffectiveRuleSet:  [Name] - r1, [Description] - null,
     * [RuleSetLink] - null, [RuleSetAssociationLink] -  indirect link , [RuleSetUuid] - null".
     * Note the double space after the colon.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("EffectiveRuleSet: ");
        sb.append(" [Name] - ").append(ruleSetName);
        sb.append(", [Description] - ").append(ruleSetDescription);
        sb.append(", [RuleSetLink] - ").append(ruleSetUri);
        sb.append(", [RuleSetAssociationLink] - ")
                .append(ruleSetAssociationUri == null ? " indirect link " : ruleSetAssociationUri);
        sb.append(", [RuleSetUuid] - ").append(ruleSetId);
        return sb.toString();
    }

}
