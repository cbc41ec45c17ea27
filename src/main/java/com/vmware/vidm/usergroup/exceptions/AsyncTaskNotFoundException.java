/*
 * Signals that an async task id was not found. The only way to create one is the static factory,
 * which uses the not-found message key and attaches the id as the "taskId" parameter.
 */
package com.vmware.vidm.usergroup.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AsyncTaskNotFoundException extends FormattableRuntimeException {
    public static final String MSG_KEY_TASK_NOT_FOUND = "async.task.not.found";
    public static final String PARAM_TASK_ID = "taskId";

    private AsyncTaskNotFoundException(String messageKey) {
        super(messageKey);
    }

    public static AsyncTaskNotFoundException withTaskId(String taskId) {
        return (AsyncTaskNotFoundException) new AsyncTaskNotFoundException(MSG_KEY_TASK_NOT_FOUND).addParameter(PARAM_TASK_ID, taskId);
    }
}
