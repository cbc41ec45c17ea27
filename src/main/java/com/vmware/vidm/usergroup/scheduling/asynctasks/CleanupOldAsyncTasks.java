/*
 * Scheduled job that deletes async tasks last modified before a cutoff, computed from the
 * configured maximum age, and logs how many were removed.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.configs.AsyncTaskProperties;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.time.Clock;
import java.time.LocalDateTime;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Job that should cleanup old async tasks
 *
 */
public class CleanupOldAsyncTasks extends QuartzJobBean {

	private static final Logger log = LoggerFactory.getLogger(CleanupOldAsyncTasks.class);

	@Autowired
	protected AsyncTaskService asyncTaskService;

	@Autowired
	protected AsyncTaskProperties asyncTaskProperties;

	@Override
	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		log.info("About to cleanup old async tasks");
		cleanupOldAsyncTasks();
		log.info("Finished cleaning up old async tasks");
	}

	private void cleanupOldAsyncTasks() throws JobExecutionException {
		try {
			// The cutoff is the current UTC time minus getMaxTaskAge seconds; with a maximum age
			// of 3600, a run at 12:00 UTC deletes tasks last modified before 11:00.
			final LocalDateTime deleteBefore = LocalDateTime.now(Clock.systemUTC()).minusSeconds(asyncTaskProperties.getMaxTaskAge());
			// Blocks the job thread until the delete finishes so the count can be logged.
			final Integer numDeleted = this.asyncTaskService.deleteTasksLastModifiedBefore(deleteBefore).get();
			log.info("Deleted {} async tasks with last modified time before {}", numDeleted, deleteBefore);
		} catch (Exception e) {
			// An interruption restores the thread's flag and is raised to Quartz. Any other
			// failure is only logged, so the run ends normally without requesting a retry.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new JobExecutionException(e);
			}

			final Throwable realCause = ExceptionUtils.cleanseTop(e);
			log.warn("Will skip remaining part of this cleanup attempt due to exception", realCause);
		}
	}
}
