/*
 * Mutable holder pairing a Directory with a task id string; both fields start null, and
 * withDirectory and withTaskId go through the setters and return this, so a pair can be built in
 * one chained expression such as new DirectoryTaskPair().withDirectory(d).withTaskId(id).
 */
package com.vmware.vidm.usergroup.service.helpers;

import com.vmware.vidm.usergroup.model.business.Directory;

public class DirectoryTaskPair {
    private Directory directory;
    private String taskId;

    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public DirectoryTaskPair withDirectory(Directory directory) {
        this.setDirectory(directory);
        return this;
    }

    public DirectoryTaskPair withTaskId(String taskId) {
        this.setTaskId(taskId);
        return this;
    }
}
