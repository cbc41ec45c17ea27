/*
 * Signals that an async task could not be scheduled. Instances come only from the static factory,
 * which sets the failure message key, keeps the cause, and attaches the task id under the "taskId"
 * parameter. The private constructor prevents building one without that id.
 */
package com.vmware.vidm.usergroup.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AsyncTaskFailedToScheduleException extends FormattableRuntimeException {
    public static final String MSG_KEY_FAILED_TO_SCHEDULE = "async.task.failed.to.schedule";
    public static final String PARAM_TASK_ID = "taskId";

    private AsyncTaskFailedToScheduleException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    public static AsyncTaskFailedToScheduleException withTaskIdAndCause(String taskId, Throwable cause) {
        return (AsyncTaskFailedToScheduleException) new AsyncTaskFailedToScheduleException(MSG_KEY_FAILED_TO_SCHEDULE, cause).addParameter(PARAM_TASK_ID, taskId);
    }
}
