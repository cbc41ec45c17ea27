/*
 * Quartz job that hands the queuing of pending schedules to SyncSchedulingService on each run,
 * then asks the execution data service to check for interrupted sync executions.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.usergroup.datastore.LdapSyncExecutionDataService;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DirectorySyncQuartzJob extends QuartzJobBean {

  private static final Logger log = LoggerFactory.getLogger(DirectorySyncQuartzJob.class);

  @Autowired
  private SyncSchedulingService syncSchedulingService;

  @Autowired
  private LdapSyncExecutionDataService ldapSyncExecutionDataService;

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    log.info("DirectorySyncQuartzJob is running - Time: {}", new Date());
    syncSchedulingService.startSyncTasks();
    // startSyncTasks returns as soon as its scheduling thread starts, so this check runs alongside
    // the queuing rather than after it.
    ldapSyncExecutionDataService.checkForInterruptedSyncExecutions();
  }
}
