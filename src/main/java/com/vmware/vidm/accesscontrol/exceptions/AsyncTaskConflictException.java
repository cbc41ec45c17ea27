/*
 * Reports that a requested operation conflicts with an existing async task, naming that task's
 * type and id and, where given, the resources it involves. The private constructor leaves three
 * factories, all sharing one message key and differing only in which parameters they attach.
 * Resource sets are flattened into comma-separated strings, and null or empty sets are left out
 * instead of being sent as empty values.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class AsyncTaskConflictException extends FormattableRuntimeException {

    public static final String MSG_KEY_ASYNC_TASK_CONFLICT = "existing.async.task.conflict";

    /**
     * Public parameter names, so code that reads the exception's parameters can use the same
     * strings.
     */
    public static final String PARAM_CONFLICTING_TASK_TYPE = "conflictingTaskType";
    public static final String PARAM_CONFLICTING_TASK_ID = "conflictingTaskId";
    public static final String PARAM_CONFLICTING_IDPS = "conflictingIdps";
    public static final String PARAM_CONFLICTING_DIRECTORIES = "conflictingDirectories";
    public static final String PARAM_CONFLICTING_CLIENTS = "conflictingClients";
    public static final String PARAM_CONFLICTING_TOKENS = "conflictingTokenIds";

    private AsyncTaskConflictException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    /**
     * The task type is fixed to DELETE_TENANT, and no resource parameters are added.
     */
    public static AsyncTaskConflictException withConflictingDeleteTenantTask(String taskId) {
        return (AsyncTaskConflictException) new AsyncTaskConflictException(MSG_KEY_ASYNC_TASK_CONFLICT)
                .addParameter(PARAM_CONFLICTING_TASK_TYPE, AsyncTaskType.DELETE_TENANT)
                .addParameter(PARAM_CONFLICTING_TASK_ID, taskId);
    }

    /**
     * A single directory id is attached as given; it is not joined like the sets in the factory
     * below.
     */
    public static AsyncTaskConflictException withConflictingDeleteDirectoryTask(String taskId, String directoryId) {
        return (AsyncTaskConflictException) new AsyncTaskConflictException(MSG_KEY_ASYNC_TASK_CONFLICT)
                .addParameter(PARAM_CONFLICTING_TASK_TYPE, AsyncTaskType.DELETE_DIRECTORY)
                .addParameter(PARAM_CONFLICTING_TASK_ID, taskId)
                .addParameter(PARAM_CONFLICTING_DIRECTORIES, directoryId);
    }

    /**
     * Unlike the other two factories, this one takes the task type as an argument, so it covers
     * any type the caller supplies.
     */
    public static AsyncTaskConflictException withConflictingDeleteTenantResourcesTask(String taskId,
                                                                                      AsyncTaskType taskType,
                                                                                      Set<String> conflictingIdps,
                                                                                      Set<String> conflictingDirectories,
                                                                                      Set<String> conflictingClients,
                                                                                      Set<String> conflictingTokens) {
        AsyncTaskConflictException e = (AsyncTaskConflictException) new AsyncTaskConflictException(MSG_KEY_ASYNC_TASK_CONFLICT)
                .addParameter(PARAM_CONFLICTING_TASK_TYPE, taskType)
                .addParameter(PARAM_CONFLICTING_TASK_ID, taskId);
        // CollectionUtils.isNotEmpty is false for null as well as for empty sets, so a missing set
        // just omits its parameter; for example idps {a, b} become "a, b", ordered by the set's
        // iteration order.
        if (CollectionUtils.isNotEmpty(conflictingIdps)) {
            e.addParameter(PARAM_CONFLICTING_IDPS, String.join(", ", conflictingIdps));
        }
        if (CollectionUtils.isNotEmpty(conflictingDirectories)) {
            e.addParameter(PARAM_CONFLICTING_DIRECTORIES, String.join(", ", conflictingDirectories));
        }
        if (CollectionUtils.isNotEmpty(conflictingClients)) {
            e.addParameter(PARAM_CONFLICTING_CLIENTS, String.join(", ", conflictingClients));
        }
        if (CollectionUtils.isNotEmpty(conflictingTokens)) {
            e.addParameter(PARAM_CONFLICTING_TOKENS, String.join(", ", conflictingTokens));
        }

        return e;
    }
}
