/*
 * Holds a Boolean flag and an AsyncTask together so one result can carry both; each with method
 * sets its field through the setter and returns this same instance, so calls can be chained.
 */
package com.vmware.vidm.usergroup.service.helpers;

import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;

public class ActionPerformedTaskPair {
    /**
     * Boxed Boolean: null until set, and unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean actionPerformed;
    private AsyncTask task;

    public Boolean getActionPerformed() {
        return actionPerformed;
    }

    public void setActionPerformed(Boolean actionPerformed) {
        this.actionPerformed = actionPerformed;
    }

    public AsyncTask getTask() {
        return task;
    }

    public void setTask(AsyncTask task) {
        this.task = task;
    }

    public ActionPerformedTaskPair withActionPerformed(Boolean actionPerformed) {
        this.setActionPerformed(actionPerformed);
        return this;
    }

    public ActionPerformedTaskPair withTask(AsyncTask task) {
        this.setTask(task);
        return this;
    }
}
