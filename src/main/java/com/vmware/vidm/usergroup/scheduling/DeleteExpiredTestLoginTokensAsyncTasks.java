/*
 * Quartz job that deletes expired test login tokens. It passes a configured hour offset to the
 * token service and blocks the job thread until that asynchronous deletion finishes, logging
 * before and after.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteExpiredTestLoginTokensAsyncTasks extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(DeleteExpiredTestLoginTokensAsyncTasks.class);

    public static final String DELETE_EXPIRED_TEST_LOGIN_TOKENS_TASKS_JOB_DETAIL =
            "deleteExpiredTestLoginTokensTasksJobDetail";
    public static final String DELETE_EXPIRED_TEST_LOGIN_TOKENS_TASKS_TRIGGER =
            "deleteExpiredTestLoginTokensTasksTrigger";
    public static final String DELETE_EXPIRED_TEST_LOGIN_TOKENS_SCHEDULER =
            "DeleteExpiredTestLoginTokensScheduler";

    @Autowired
    private TestLoginTokenService testLoginTokenService;

    /**
     * Hour offset handed to the token service; it is 24 when the property is not set.
     */
    @Value("${test.login.token.deletion.scheduler.expiration-offset-in-hours:24}")
    private Integer schedulerExpirationOffsetInHours;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        log.info("Starting expired test login tokens deletion job");
        cleanupExpiredRoleAssignmentsTasks();
        log.info("Finished expired test login tokens deletion job");
    }

    void cleanupExpiredRoleAssignmentsTasks() {
        // join waits for the deletion so the job does not finish early. A failed future surfaces
        // here as an unchecked CompletionException, and the finishing log line is then skipped.
        testLoginTokenService.deleteExpiredTestLoginTokens(schedulerExpirationOffsetInHours).join();
    }
}
