/*
 * Names a dynamic user group and describes its membership through one GroupDefinition, built from
 * added user ids, excluded user ids and a composition rule. Jackson creates it from the JSON
 * properties groupName, addedUserIds, excludedUserIds and rule. Every membership getter and setter
 * then delegates to that single GroupDefinition, so changes made through getDefinition and through
 * these accessors act on the same state. The group name has no setter and is fixed at
 * construction.
 */
package com.vmware.vidm.usergroup.rest.media;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.horizon.common.api.components.group.GroupCompositionRule;
import com.vmware.horizon.common.api.components.group.GroupDefinition;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DynamicGroupDefinition extends AbstractMediaType {
    private static final long serialVersionUID = 6247785823803244940L;
    
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.usergroup.dynamic.group.definition+json";
    private String groupName;
    /**
     * Kept out of JSON as a field of its own; its contents are exposed through the delegating
     * accessors below instead.
     */
    @JsonIgnore
    @JsonUnwrapped
    private GroupDefinition definition;
    
    @JsonCreator
    public DynamicGroupDefinition(@Nonnull @JsonProperty("groupName") String groupName,
            @Nullable @JsonProperty("addedUserIds") List<Integer> addedUserIds,
            @Nullable @JsonProperty("excludedUserIds") List<Integer> excludedUserIds,
            @Nullable @JsonProperty("rule") GroupCompositionRule rule) {
        this.groupName = groupName;
        // Always builds a new GroupDefinition, and the other constructor goes through this one, so
        // definition is never null.
        this.definition = new GroupDefinition(addedUserIds, excludedUserIds, rule);
    }
    
    public DynamicGroupDefinition(String groupName, GroupCompositionRule rule) {
        // Passes empty lists, so a rule-only group starts with no added or excluded users.
        this(groupName, new ArrayList<Integer>(0), new ArrayList<Integer>(0), rule);
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    @Nonnull
    public List<Integer> getAddedUserIds() {
        return definition.getAddedUserIds();
    }

    public void setAddedUserIds(@Nonnull List<Integer> addedUserIds) {
        definition.setAddedUserIds(addedUserIds);
    }

    @Nonnull
    public List<Integer> getExcludedUserIds() {
        return definition.getExcludedUserIds();
    }

    public void setExcludedUserIds(@Nonnull List<Integer> excludedUserIds) {
        definition.setExcludedUserIds(excludedUserIds);
    }
    
    @Nullable
    public GroupCompositionRule getRule() {
        return definition.getRule();
    }

    public void setRule(@Nullable GroupCompositionRule rule) {
        this.definition.setRule(rule);
    }
    
    @JsonIgnore
    public GroupDefinition getDefinition() {
        return definition;
    }
}
