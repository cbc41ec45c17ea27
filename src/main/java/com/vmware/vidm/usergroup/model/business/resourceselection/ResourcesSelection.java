/*
 * Holds which directories, users, groups and attributes are selected, as four
 * ResourceConfiguration values plus an includeVcsDirectory flag. Callers fill it through either
 * the chaining with* methods or the void setters, which write the same fields. Calling
 * setDefaultValueForNullField afterwards keeps the four getters from returning null. Equality and
 * hashing cover all five fields.
 */
package com.vmware.vidm.usergroup.model.business.resourceselection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Optional;

/**
 * Resource selection of directories, users, groups and attributes.
 */
public class ResourcesSelection {

    private ResourceConfiguration directories;
    private ResourceConfiguration users;
    private ResourceConfiguration groups;
    private ResourceConfiguration attributes;
    /**
     * Primitive, so it is false until one of its two setters runs.
     */
    private boolean includeVcsDirectory;

    public ResourceConfiguration getDirectories() {
        return directories;
    }

    public ResourceConfiguration getUsers() {
        return users;
    }

    public ResourceConfiguration getGroups() {
        return groups;
    }

    public ResourceConfiguration getAttributes() {
        return attributes;
    }

    public ResourcesSelection withDirectories(@NotNull ResourceConfiguration directories) {
        this.directories = directories;
        return this;
    }

    public ResourcesSelection withUsers(@NotNull ResourceConfiguration users) {
        this.users = users;
        return this;
    }

    public ResourcesSelection withGroups(@NotNull ResourceConfiguration groups) {
        this.groups = groups;
        return this;
    }

    public ResourcesSelection withAttributes(@NotNull ResourceConfiguration attributes) {
        this.attributes = attributes;
        return this;
    }

    /**
     * Swaps each null field for a new empty ResourceConfiguration and leaves non-null ones as they
     * are; because orElse takes an already built argument, a new instance is created for every
     * field on each call and dropped where the field was set.
     */
    public ResourcesSelection setDefaultValueForNullField() {
        this.groups = Optional.ofNullable(this.groups).orElse(new ResourceConfiguration());
        this.users = Optional.ofNullable(this.users).orElse(new ResourceConfiguration());
        this.directories = Optional.ofNullable(this.directories).orElse(new ResourceConfiguration());
        this.attributes = Optional.ofNullable(this.attributes).orElse(new ResourceConfiguration());
        return this;
    }

    public void setDirectories(ResourceConfiguration directories) {
        this.directories = directories;
    }

    public void setUsers(ResourceConfiguration users) {
        this.users = users;
    }

    public void setGroups(ResourceConfiguration groups) {
        this.groups = groups;
    }

    public void setAttributes(ResourceConfiguration attributes) {
        this.attributes = attributes;
    }

    public boolean isIncludeVcsDirectory() {
        return includeVcsDirectory;
    }

    public void setIncludeVcsDirectory(boolean includeVcsDirectory) {
        this.includeVcsDirectory = includeVcsDirectory;
    }

    public ResourcesSelection withIncludeVcsDirectory(boolean includeVcsDirectory) {
        this.includeVcsDirectory = includeVcsDirectory;
        return this;
    }

    /**
     * The getClass comparison means a subclass instance is never equal to this class, even with
     * matching fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourcesSelection that = (ResourcesSelection) o;
        return includeVcsDirectory == that.includeVcsDirectory
                && Objects.equals(directories, that.directories)
                && Objects.equals(users, that.users)
                && Objects.equals(groups, that.groups)
                && Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(directories, users, groups, attributes, includeVcsDirectory);
    }
}
