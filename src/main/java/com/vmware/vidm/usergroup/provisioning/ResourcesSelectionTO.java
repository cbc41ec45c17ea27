/*
 * Holds a consumer's choice of which resources to sync, as four ResourceConfiguration sections
 * bound from JSON. Jackson fills the fields through the setters, code that builds an instance
 * chains the with* methods, and Bean Validation reaches each section through the annotated
 * getters. Unknown JSON keys are ignored rather than failing the bind.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

/**
 * Each of the four sections is an independent, possibly absent object. When a section is omitted,
 * its getter returns null, not a disabled ResourceConfiguration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "ResourceSelection", description = "What resource the down stream consumer need to sync up")
public class ResourcesSelectionTO {

    /**
     * None of the four fields has a default, so a section stays null until a setter or with*
     * method assigns it.
     */
    private ResourceConfiguration directories;
    private ResourceConfiguration users;
    private ResourceConfiguration groups;
    private ResourceConfiguration attributes;

    @Schema(description = "The directory resource configuration that the down stream consumer need",
            example = "{\n" + "  \"enabled\": false\n" + "}")
    @Valid
    public ResourceConfiguration getDirectories() {
        return directories;
    }

    @Schema(description = "The User resource configuration the down stream consumer need",
            example = "{\n" + "  \"enabled\": false\n" + "}")
    @Valid
    public ResourceConfiguration getUsers() {
        return users;
    }

    @Schema(description = "The Group resource configuration the down stream consumer need",
            example = "{\n" + "  \"enabled\": false\n" + "}")
    @Valid
    public ResourceConfiguration getGroups() {
        return groups;
    }

    @Schema(description = "The attributes resource the down stream consumer need",
            example = "{\n" + "  \"enabled\": false\n" + "}")
    @Valid
    public ResourceConfiguration getAttributes() {
        return attributes;
    }

    /**
     * The with* methods mutate this instance and return it for chaining. The plain setters are the
     * bean-style path Jackson uses when binding.
     */
    public ResourcesSelectionTO withDirectories(ResourceConfiguration directories) {
        // Only the reference is stored, so a later call for the same section on the same instance
        // replaces the earlier value.
        this.directories = directories;
        return this;
    }

    public ResourcesSelectionTO withUsers(ResourceConfiguration users) {
        this.users = users;
        return this;
    }

    public ResourcesSelectionTO withGroups(ResourceConfiguration groups) {
        this.groups = groups;
        return this;
    }

    public ResourcesSelectionTO withAttributes(ResourceConfiguration attributes) {
        this.attributes = attributes;
        return this;
    }

    /**
     * An explicit JSON null also comes through here and clears the section.
     */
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
}
