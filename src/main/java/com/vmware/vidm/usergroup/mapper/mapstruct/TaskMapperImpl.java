/*
 * Copies asynchronous task records into task media objects, one task or a list of them. The list
 * method calls the single-task method for every element, so a null list gives null and null tasks
 * give null entries. Task type and status are translated by explicit switches between the model
 * enums and the media's nested enums. The two detail maps are copied rather than shared.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TaskMedia;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TaskMapperImpl extends TaskMapper {

    @Override
    public TaskMedia toTaskMedia(AsyncTask asyncTask) {
        if ( asyncTask == null ) {
            return null;
        }

        TaskMedia taskMedia = new TaskMedia();

        // The task id is stored as its toString form; a null id leaves the media id unset.
        if ( asyncTask.getTaskId() != null ) {
            taskMedia.setTaskId( asyncTask.getTaskId().toString() );
        }
        taskMedia.setType( asyncTaskTypeToTaskType( asyncTask.getType() ) );
        taskMedia.setTenantId( asyncTask.getTenantId() );
        taskMedia.setObjectId( asyncTask.getObjectId() );
        taskMedia.setStatus( asyncTaskStatusToTaskStatus( asyncTask.getStatus() ) );
        taskMedia.setFailureCount( asyncTask.getFailureCount() );
        taskMedia.setCreatedDate( asyncTask.getCreatedDate() );
        taskMedia.setLastModifiedDate( asyncTask.getLastModifiedDate() );
        taskMedia.setMessage( asyncTask.getMessage() );
        taskMedia.setUserId( asyncTask.getUserId() );
        Map<String, Object> map = asyncTask.getObjectDetails();
        // Copied into a LinkedHashMap, so the media keeps the source's iteration order and later
        // puts on either map stay separate. The values themselves are shared, not cloned.
        if ( map != null ) {
            taskMedia.setObjectDetails( new LinkedHashMap<String, Object>( map ) );
        }
        Map<String, Object> map1 = asyncTask.getIntermediateState();
        if ( map1 != null ) {
            taskMedia.setIntermediateState( new LinkedHashMap<String, Object>( map1 ) );
        }

        return taskMedia;
    }

    @Override
    public List<TaskMedia> toTaskMedia(List<AsyncTask> list) {
        if ( list == null ) {
            return null;
        }

        List<TaskMedia> list1 = new ArrayList<TaskMedia>( list.size() );
        for ( AsyncTask asyncTask : list ) {
            list1.add( toTaskMedia( asyncTask ) );
        }

        return list1;
    }

    /**
     * Maps by matching constant name. A model task type without a case here throws
     * IllegalArgumentException, so each new type needs its own case.
     */
    protected TaskMedia.TaskType asyncTaskTypeToTaskType(AsyncTaskType asyncTaskType) {
        if ( asyncTaskType == null ) {
            return null;
        }
        switch ( asyncTaskType ) {
            case DELETE_DIRECTORY: return TaskMedia.TaskType.DELETE_DIRECTORY;
            case DELETE_TENANT: return TaskMedia.TaskType.DELETE_TENANT;
            case DELETE_TENANT_RESOURCES: return TaskMedia.TaskType.DELETE_TENANT_RESOURCES;
            case DELETE_API_CLIENTS: return TaskMedia.TaskType.DELETE_API_CLIENTS;
            case DELETE_EMERGENCY_CLIENTS: return TaskMedia.TaskType.DELETE_EMERGENCY_CLIENTS;
            case DELETE_API_TOKENS: return TaskMedia.TaskType.DELETE_API_TOKENS;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + asyncTaskType );
        }
    }

    /**
     * The same rule applies to statuses: null maps to null, and an unlisted status throws
     * IllegalArgumentException.
     */
    protected TaskMedia.TaskStatus asyncTaskStatusToTaskStatus(AsyncTaskStatus asyncTaskStatus) {
        if ( asyncTaskStatus == null ) {
            return null;
        }
        switch ( asyncTaskStatus ) {
            case NOT_STARTED: return TaskMedia.TaskStatus.NOT_STARTED;
            case RUNNING: return TaskMedia.TaskStatus.RUNNING;
            case FAILED: return TaskMedia.TaskStatus.FAILED;
            case COMPLETED_SUCCESS: return TaskMedia.TaskStatus.COMPLETED_SUCCESS;
            case COMPLETED_FAILURE: return TaskMedia.TaskStatus.COMPLETED_FAILURE;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + asyncTaskStatus );
        }
    }
}
