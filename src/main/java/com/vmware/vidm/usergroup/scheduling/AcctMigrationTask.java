/*
 * Quartz job that, each time it fires, logs a start line and runs the account migration
 * synchronously on the scheduler's worker thread.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.AcctMigrationService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class AcctMigrationTask extends QuartzJobBean {
    private static final Logger log = LoggerFactory.getLogger(AcctMigrationTask.class);

    private final AcctMigrationService acctMigrationService;

    /**
     * The service arrives through the constructor, so whatever instantiates this job must be able
     * to supply it.
     */
    public AcctMigrationTask(final AcctMigrationService acctMigrationService) {
        this.acctMigrationService = acctMigrationService;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("Starting migration job for acct to users and groups.");
        // Nothing here catches exceptions, so any runtime exception from the migration propagates
        // out of the job run.
        acctMigrationService.migrateAcct();
    }
}
