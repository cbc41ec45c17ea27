/*
 * Holds one metadata template entry as three string lists: actions, resources and condition keys.
 * Jackson fills it through the setters and skips unknown JSON fields because of the ignoreUnknown
 * flag. Code can instead build it with the chained with-methods, which assign the same fields and
 * return this. toString renders the three lists on separate labelled lines for logging.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "MetadataTemplateElement",
        description = "Represents metadata template grid for actions and resources")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataTemplateElementTO {
    /**
     * Each list is stored by reference with no copy, so later changes to a caller's list show
     * through here; each stays null until set.
     */
    private List<String> actions;
    private List<String> resources;
    private List<String> conditionKeys;

    @Schema(description = "List of actions allowed")
    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    @Schema(description = "List of resources allowed")
    public List<String> getResources() {
        return resources;
    }

    public void setResources(List<String> resources) {
        this.resources = resources;
    }

    @Schema(description = "List of condition keys allowed")
    public List<String> getConditionKeys() {
        return conditionKeys;
    }

    public void setConditionKeys(List<String> conditionKeys) {
        this.conditionKeys = conditionKeys;
    }

    public MetadataTemplateElementTO withResources(List<String> resources) {
        this.resources = resources;
        return this;
    }

    public MetadataTemplateElementTO withActions(List<String> actions) {
        this.actions = actions;
        return this;
    }

    public MetadataTemplateElementTO withConditionKeys(List<String> conditionKeys) {
        this.conditionKeys = conditionKeys;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null list prints as the text null, for example "    [Actions]: null".
        sb.append("[Metadata Element] \n");
        sb.append("    [Actions]: ").append(actions).append("\n");
        sb.append("    [Resources]: ").append(resources).append("\n");
        sb.append("    [Condition Keys]: ").append(conditionKeys).append("\n");
        return sb.toString();
    }
}
