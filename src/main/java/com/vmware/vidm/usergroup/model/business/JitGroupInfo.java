package com.vmware.vidm.usergroup.model.business;

import java.util.UUID;

/**
 * A group named in a just-in-time user request; the user is made a member of it.
 */
public class JitGroupInfo {

    private UUID id;
    private String name;

    public JitGroupInfo() {
    }

    public JitGroupInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "JitGroupInfo{id=" + id + ", name='" + name + "'}";
    }
}
