/*
 * Quartz job that asks the role assignment service to delete expired role assignments. It passes
 * an hour offset from configuration and waits for the deletion to finish. The three public
 * constants hold names for this job's detail, trigger and scheduler.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.RoleAssignmentService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteExpiredRoleAssignmentsAsyncTasks extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(DeleteExpiredRoleAssignmentsAsyncTasks.class);

    public static final String DELETE_EXPIRED_ROLE_ASSIGNMENTS_TASKS_JOB_DETAIL = "deleteExpiredRoleAssignmentsTasksJobDetail";

    public static final String DELETE_EXPIRED_ROLE_ASSIGNMENTS_TASKS_TRIGGER = "deleteExpiredRoleAssignmentsTasksTrigger";

    public static final String DELETE_EXPIRED_ROLE_ASSIGNMENTS_SCHEDULER = "DeleteExpiredRoleAssignmentsScheduler";

    @Autowired
    private RoleAssignmentService roleAssignmentService;

    /**
     * Defaults to 24 when the property is unset. The value goes unchanged to the service, which
     * decides how the offset is applied.
     */
    @Value("${role.assignments.deletion.scheduler.expiration-offset-in-hours:24}")
    private Integer schedulerExpirationOffsetInHours;

    @Override
    protected void executeInternal(JobExecutionContext jobDataMap) throws JobExecutionException {
        log.info("Starting expired role assignments deletion job");
        // Runs synchronously, so the finish line logged after it reflects completed deletion.
        cleanupExpiredRoleAssignmentsTasks();
        log.info("Finished expired role assignments deletion job");
    }

    void cleanupExpiredRoleAssignmentsTasks() {
        // join blocks the job thread until deletion completes. A failed future throws here, so the
        // finish line above is skipped and the error leaves the job run.
        roleAssignmentService.deleteExpiredRoleAssignments(schedulerExpirationOffsetInHours).join();
    }
}
