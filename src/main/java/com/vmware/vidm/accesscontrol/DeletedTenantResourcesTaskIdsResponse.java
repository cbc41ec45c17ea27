/*
 * Response body holding the ids of the tasks created for a deletion request, written to JSON as
 * task_ids. The set is stored by reference, without copying.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

@Schema(name = "DeletedTenantResourcesTaskIdsResponse", description = "Contains information about the task ids of the tasks " +
        "for the resources that will be deleted")
public class DeletedTenantResourcesTaskIdsResponse {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.asynctaskids+json";
    private Set<String> taskIds;

    @JsonProperty("task_ids")
    public Set<String> getTaskIds() {
        return this.taskIds;
    }

    public void setTaskIds(final Set<String> taskIds) {
        this.taskIds = taskIds;
    }

    /**
     * Sets the ids through setTaskIds and returns this so the call can be chained.
     */
    public DeletedTenantResourcesTaskIdsResponse withTaskIds(final Set<String> taskIds) {
        this.setTaskIds(taskIds);
        return this;
    }
}
