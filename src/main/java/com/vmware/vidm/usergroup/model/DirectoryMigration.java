/*
 * Bundles a directory with its JIT user list and the id of its all-users group. The with-methods
 * delegate to the setters and return this, so an instance can be built in one chained expression.
 */
package com.vmware.vidm.usergroup.model;

import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;

import java.util.List;
import java.util.UUID;

public class DirectoryMigration {

    private Directory directory;

    private List<JitUserInfo> jitUsers;

    private UUID allUsersGroupId;

    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    public List<JitUserInfo> getJitUsers() {
        return jitUsers;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes through its
     * own reference show up here too.
     */
    public void setJitUsers(List<JitUserInfo> jitUsers) {
        this.jitUsers = jitUsers;
    }

    public UUID getAllUsersGroupId() {
        return allUsersGroupId;
    }

    public void setAllUsersGroupId(UUID allUsersGroupId) {
        this.allUsersGroupId = allUsersGroupId;
    }

    public DirectoryMigration withDirectory(Directory directory) {
        setDirectory(directory);
        return this;
    }

    public DirectoryMigration withJitUsers(List<JitUserInfo> jitUsers) {
        setJitUsers(jitUsers);
        return this;
    }

    public DirectoryMigration withAllUsersGroupId(UUID allUsersGroupId) {
        setAllUsersGroupId(allUsersGroupId);
        return this;
    }
}
