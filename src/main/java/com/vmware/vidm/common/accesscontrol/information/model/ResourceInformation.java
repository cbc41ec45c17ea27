/*
 * Mutable, fluent holder for one resource being accessed: its name, the action names requested on
 * it, string attributes, an optional identifier and a flag marking it unprotected. Each with*
 * method changes this instance and returns it so calls can be chained. The getters hand out the
 * live collections rather than copies, so changes made through them show up here. The copy
 * constructor is the way to get an independent instance.
 */
package com.vmware.vidm.common.accesscontrol.information.model;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ResourceInformation {
    private String resourceName;
    private List<String> actionNames = new ArrayList<>();
    private Map<String, String> resourceAttributes = new HashMap<>();
    /**
     * Never null: it starts empty and every setter wraps its input with Optional.ofNullable.
     */
    private Optional<String> resourceIdentifier = Optional.empty();
    private boolean resourceUnprotected = false;

    public ResourceInformation() {
    }

    /**
     * Creates a deep copy of the supplied argument.
     * @param resourceInfo non-null resource information to copy from
     */
    public ResourceInformation(ResourceInformation resourceInfo) {
        // A new list and a new map are built so that later changes on either instance do not reach
        // the other; the String elements themselves are shared, as they cannot change.
        resourceName = resourceInfo.getResourceName();
        actionNames = new ArrayList<>(resourceInfo.getActionNames());
        resourceIdentifier = Optional.ofNullable(resourceInfo.getResourceIdentifier().orElse(null));
        resourceAttributes = new HashMap<>(resourceInfo.getResourceAttributes());
        resourceUnprotected = resourceInfo.isResourceUnprotected();
    }

    public String getResourceName() {
        return resourceName;
    }

    public ResourceInformation withResourceName(String resourceName) {
        this.resourceName = resourceName;

        return this;
    }

    public List<String> getActionNames() {
        return actionNames;
    }

    public ResourceInformation withActionNames(List<String> actionNames) {
        // The given list is stored as is, not copied, so a later withActionName appends into the
        // caller's list; null resets it to a new empty list.
        this.actionNames = actionNames == null ? new ArrayList<>() : actionNames;

        return this;
    }

    public ResourceInformation withActionName(String actionName) {
        this.actionNames.add(actionName);
        return this;
    }

    public Map<String, String> getResourceAttributes() {
        return resourceAttributes;
    }

    public ResourceInformation withResourceAttributes(Map<String, String> attributeMap) {
        // Same rule as for action names: the map is kept by reference and null becomes a new empty
        // map.
        this.resourceAttributes = attributeMap == null ? new HashMap<>() : attributeMap;
        return this;
    }

    public ResourceInformation withResourceAttribute(String attributeId, @Nullable String attributeValue) {
        this.resourceAttributes.put(attributeId, attributeValue);
        return this;
    }

    public Optional<String> getResourceIdentifier() {
        return resourceIdentifier;
    }

    public ResourceInformation withResourceIdentifier(String resourceIdentifier) {
        // A null identifier clears it back to empty.
        this.resourceIdentifier = Optional.ofNullable(resourceIdentifier);
        return this;
    }

    public boolean isResourceUnprotected() {
        return resourceUnprotected;
    }

    public ResourceInformation withResourceUnprotected(boolean resourceUnprotected) {
        this.resourceUnprotected = resourceUnprotected;
        return this;
    }

    /**
     * @return a string with all resource information
     */
    @Override
    public String toString() {
        // The identifier prints in Optional's own form, for example Optional[abc] or
        // Optional.empty.
        return new StringBuilder()
            .append("ResourceName=")
            .append(getResourceName())
            .append(", ActionNames=")
            .append(getActionNames())
            .append(", ResourceAttributes=")
            .append(getResourceAttributes())
            .append(", ResourceIdentifier=")
            .append(getResourceIdentifier())
            .append(", ResourceUnprotected=")
            .append(isResourceUnprotected())
            .toString();
    }
}
