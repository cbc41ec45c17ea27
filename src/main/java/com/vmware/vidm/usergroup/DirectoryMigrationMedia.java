/*
 * Request body for migrating a directory, pairing the all-users group UUID with a VcsJitDirectory
 * description. Both properties are required by @NotNull on the getters, and the nested directory
 * is validated further. Fluent with-methods mirror the setters so instances can be built in code.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

@Schema(name = "DirectoryMigrationMedia")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryMigrationMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.v1.directory+json";

    private UUID allUsersGroupUuid;
    private VcsJitDirectory vcsJitDirectory;

    @Schema(title = "UUID of all users group")
    @NotNull(message = "directory.migration.all.users.group.uuid.required")
    public UUID getAllUsersGroupUuid() {
        return allUsersGroupUuid;
    }

    @Schema(title = "Vcs Jit Directory")
    @Valid
    @NotNull(message = "directory.migration.vcs.directory.required")
    public VcsJitDirectory getVcsJitDirectory() {
        return vcsJitDirectory;
    }

    public void setAllUsersGroupUuid(UUID allUsersGroupUuid) {
        this.allUsersGroupUuid = allUsersGroupUuid;
    }

    public void setVcsJitDirectory(VcsJitDirectory vcsJitDirectory) {
        this.vcsJitDirectory = vcsJitDirectory;
    }

    /**
     * Builder-style setters return this so both fields can be set in one chain.
     */
    public DirectoryMigrationMedia withAllUsersGroupUuid(UUID allUsersGroupUuid) {
        this.allUsersGroupUuid = allUsersGroupUuid;
        return this;
    }
    public DirectoryMigrationMedia withVcsJitDirectory(VcsJitDirectory vcsJitDirectory) {
        this.vcsJitDirectory = vcsJitDirectory;
        return this;
    }

    /**
     * Equality and hashing are whatever the base class defines; no field of this class is compared
     * here.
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
