package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The id of an asynchronous task started in the user-group service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskId {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskId withId(String id) {
        this.setId(id);
        return this;
    }
}
