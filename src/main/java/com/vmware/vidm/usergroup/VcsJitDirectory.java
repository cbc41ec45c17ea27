/*
 * Describes a directory supplied for migration: its id, name and domain, and the set of users in
 * it. The getter constraints reject a missing id or user set and a blank name or domain. @Valid on
 * the user set makes validation check each VcsJitUser as well. Jackson fills the fields through
 * the setters, and the with-methods return this so a directory can be built in one chain.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.UUID;

/**
 * Unknown JSON properties are skipped instead of failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VcsJitDirectory {
    private UUID id;
    private String name;
    private String domain;
    private Set<VcsJitUser> users;

    @Schema(title = "directory uuid")
    @NotNull(message = "directory.migration.directory.uuid.required")
    public UUID getId() {
        return id;
    }

    @Schema(title = "directory name")
    @NotBlank(message = "directory.name.required")
    @SafeSingleLineTextConstraint(max = 128, message = "directory.name.invalid")
    public String getName() {
        return name;
    }

    @Schema(title = "directory domain")
    @NotBlank(message = "domain.name.required")
    @DomainConstraint(max = 100, message = "directory.domain.invalid")
    public String getDomain() {
        return domain;
    }

    @Schema(title = "all users in the directory")
    @Valid
    @NotNull(message = "directory.migration.users.required")
    public Set<VcsJitUser> getUsers() {
        return users;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUsers(Set<VcsJitUser> users) {
        this.users = users;
    }

    public VcsJitDirectory withId(final UUID id) {
        this.id = id;
        return this;
    }

    public VcsJitDirectory withName(final String name) {
        this.name = name;
        return this;
    }

    public VcsJitDirectory withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Stores the caller's set as given, not a copy, so later changes to that set show in this
     * directory.
     */
    public VcsJitDirectory withUsers(final Set<VcsJitUser> users) {
        this.users = users;
        return this;
    }
}
