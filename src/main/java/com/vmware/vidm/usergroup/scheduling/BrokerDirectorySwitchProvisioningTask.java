/*
 * Quartz job that cleans up expired directory switch provisioning. It runs the config service's
 * processing asynchronously and then waits for it to finish. Failures are logged rather than
 * rethrown, so a failed cleanup does not fail the job run.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

import java.util.concurrent.CompletableFuture;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class BrokerDirectorySwitchProvisioningTask extends QuartzJobBean {
    private static final Logger log = LoggerFactory.getLogger(BrokerDirectorySwitchProvisioningTask.class);

    private final LdapDirectoryConfigService ldapDirectoryConfigService;

    @Autowired
    public BrokerDirectorySwitchProvisioningTask(final LdapDirectoryConfigService ldapDirectoryConfigService) {
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("Starting cleanup job for expired directory switch provisioning.");
        this.handleExpiredDirectorySwitchProvisioning();
    }

    public void handleExpiredDirectorySwitchProvisioning() {
        // runAsync without an executor runs on the common fork-join pool, while the calling job
        // thread later blocks in join.
        final CompletableFuture<Void> future = CompletableFuture.runAsync(ldapDirectoryConfigService::processExpiredDirectorySwitchProvisioning);
        // exceptionally maps any failure to a null result, so the join after it returns normally
        // instead of throwing a CompletionException.
        future.exceptionally(exception -> {
            // The failure may arrive wrapped by the future, and cleanseTop is applied before
            // logging so the logged cause comes from that result.
            final Throwable cause = ExceptionUtils.cleanseTop(exception);
            log.error("Error during expired provisioning change cleanup: unable to delete users/groups or update " +
                    "directory config migration status. Unexpected exception ", cause);
            // Returning null completes the recovered stage normally, which is what lets the job
            // finish quietly.
            return null;
        }).join();
    }
}
