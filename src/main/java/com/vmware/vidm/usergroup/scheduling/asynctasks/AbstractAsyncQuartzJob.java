package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.exceptions.AsyncTaskNotFoundException;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Abstract implementation of a Quartz Job that executes an asynchronous task
 *
 */
public abstract class AbstractAsyncQuartzJob extends QuartzJobBean {
	private static final Logger log = LoggerFactory.getLogger(AbstractAsyncQuartzJob.class);

	public static final String JOB_MAP_KEY_TASKID = "taskId";
	public static final String JOB_MAP_KEY_TENANTID = "tenantId";
	public static final String JOB_MAP_KEY_OBJECTID = "objectId";

	protected AsyncTaskService asyncTaskService;
	protected AuditService auditService;

	/**
	 * Per-run state passed between the three phases of executeInternal. success starts false, so
	 * any run that never reaches the success assignment is reported as failed.
	 */
	private AsyncTask task;
	private boolean success = false;
	private String message;

	//Template methods
	public abstract void setAuditService(final AuditService auditService);

	public abstract void setAsyncTaskService(final AsyncTaskService asyncTaskService);


	//Templated abstract methods
	protected abstract CompletableFuture<String> executeAsyncTask(
			final UUID taskId, final String tenantId, final String objectId);

	/**
	 * Return the taskId from the context
	 *
	 * @param context
	 *            object to retrieve taskId from
	 * @return the taskId stored in the merged job data map
	 */
	protected String getTaskId(final JobExecutionContext context) {
		return (String) context.getMergedJobDataMap().get(JOB_MAP_KEY_TASKID);
	}

	/**
	 * Mark the async-task as running
	 *
	 * @param context
	 *            context object that is used to extract the taskId
	 */
	protected CompletableFuture<AsyncTask> markAsyncTaskAsRunning(
			final JobExecutionContext context) {
		// A missing or malformed taskId throws here. In executeInternal that goes to
		// handleTaskManagementFailure and becomes a JobExecutionException.
		final UUID taskId = UUID.fromString(getTaskId(context));
		return asyncTaskService.updateStatusToRunning(taskId);
	}

	@VisibleForTesting
	@Override
	public void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		try {
			// get() blocks and wraps failures in ExecutionException. The handlers therefore call
			// cleanseTop to reach the real cause.
			this.task = markAsyncTaskAsRunning(context).get();
		} catch (Exception exception) {
			// Restore the interrupt flag before surfacing the interruption, so the scheduler
			// thread still sees it.
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new JobExecutionException(exception);
			}
			handleTaskManagementFailure(exception);
			return; // Comes here only if task management exception handled, e.g. task not found. In this case we don't expect to have anything to commit to db.
		}

		// Business failures are recorded rather than thrown, so the status update below still runs
		// and can reschedule.
		try {
			log.info("About to execute async task {}", this.task);
			this.message = this.executeAsyncTask(
					this.task.getTaskId(), this.task.getTenantId(), this.task.getObjectId()).get();
			log.info("Completed executing async task {}", this.task);
			this.success = true;
		} catch (Exception exception) {
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new JobExecutionException(exception);
			}
			this.handleBusinessLogicFailure(exception);
		}

		// Status must be written before auditing. The audit re-reads the task and only audits
		// completed statuses.
		try {
			this.updateAsyncTaskStatusAndMaybeReschedule().get();
			this.auditLogTaskCompletion(context);
		} catch (Exception exception) {
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new JobExecutionException(exception);
			}
			this.handleTaskManagementFailure(exception);
		}
	}

	/**
	 * Reports success status back to the DB, along with optional rescheduling if failure.
	 */
	protected CompletableFuture<Void> updateAsyncTaskStatusAndMaybeReschedule() {
		return this.success ?
				this.asyncTaskService.updateStatusToSuccess(this.task.getTaskId(), this.message) :
				this.asyncTaskService.updateStatusToFailedAndMaybeReschedule(this.task.getTaskId(), this.message);
	}

	protected void handleTaskManagementFailure(Throwable exception) throws JobExecutionException {
		exception = ExceptionUtils.cleanseTop(exception);

		// A task that no longer exists returns without throwing, so Quartz sees a normal
		// completion.
		if (exception instanceof AsyncTaskNotFoundException) {
			if (log.isErrorEnabled()) {
				log.error("Will immediately abandon this scheduler task with id {} as it is not found in DB",
						((AsyncTaskNotFoundException) exception).getParameterAsString("taskId"));
			}
			// The task no longer exists in the DB, so there is nothing to retry.
			return;
		} //Other unknown exceptions result in a rescheduling of job (fall past the if statement above)

		// task is still null if marking it running failed.
		log.warn("Will request scheduler to immediately retry this task (id {}), since it failed in task management operations due to exception {}",
				Optional.ofNullable(this.task).map(AsyncTask::getTaskId), exception);
		throw new JobExecutionException("Task Management Failure initiated retry", exception);
	}

	protected void handleBusinessLogicFailure(Throwable exception) {
		exception = ExceptionUtils.cleanseTop(exception);

		this.success = false;
		// Saved with the failed status. It reads "Error: null" when the exception has no message.
		this.message = "Error: "+ exception.getMessage();
		log.error("Task execution failed due to exception",exception);
	}


	/**
	 * Only interruption reaches the caller, whose catch restores the flag. Other audit failures
	 * are logged, so they never change the task outcome or trigger a retry.
	 */
	private void auditLogTaskCompletion(final JobExecutionContext context) throws InterruptedException {
		try {
			final UUID taskId = UUID.fromString(getTaskId(context));
			this.asyncTaskService.findTask(taskId).thenAccept(asyncTaskOptional -> {
				if (asyncTaskOptional.isPresent()) {
					final AsyncTask asyncTask = asyncTaskOptional.get();
					// Any status other than these two is skipped without auditing.
					if (AsyncTaskStatus.COMPLETED_SUCCESS.equals(asyncTask.getStatus()) || AsyncTaskStatus.COMPLETED_FAILURE.equals(asyncTask.getStatus())) {
						auditService.auditAsyncTask(asyncTask).join();
					}
				}
			}).get();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			}
			log.error("Failure to audit log possible task completion", e);
			// Not ratcheting up, nothing to do
		}
	}

}
