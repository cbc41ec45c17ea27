/*
 * Quartz job that runs only when a property flag is on. It looks up every tenant id and starts one
 * asynchronous expired-token cleanup per tenant under that tenant's retention policy. The
 * per-tenant cleanups run concurrently, and the job thread blocks on their combined future until
 * all of them are done.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.OAuth2ClientDataService;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.usergroup.configs.AsyncTaskProperties;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Deletes expired tokens based on tenant specific policy configuration.
 */
public class DeleteExpiredTokensAsyncTasks extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(DeleteExpiredTokensAsyncTasks.class);

    @Autowired
    protected AsyncTaskService asyncTaskService;

    @Autowired
    protected AsyncTaskProperties asyncTaskProperties;

    @Autowired
    private OAuth2ClientDataService oAuth2ClientDataService;

    @Autowired
    private TokenDataService tokenDataService;

    /**
     * Off by default; only the exact value true enables the cleanup, and a null value counts as
     * off.
     */
    @Value("${cleanup.expired.tokens.after.retention.period:false}")
    private Boolean  cleanUpExpiredTokensAfterRetentionPeriodFlag ;

    @Override
    protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
        log.info("About to cleanup expired tokens by applying tenant config policies.");
        if (Boolean.TRUE.equals(cleanUpExpiredTokensAfterRetentionPeriodFlag)) {
            cleanupExpiredTokensTasks();
        }
        log.info("Finished cleaning up expired tokens by applying tenant config policies.");
    }

    void cleanupExpiredTokensTasks() {
        log.info("Starting to cleanup expired tokens by applying tenant config policies for each tenant.");
        List<String> allTenantIds = oAuth2ClientDataService.getAllTenantIds().join();
        List<CompletableFuture<Integer>> futures = allTenantIds.stream()
                .map(tenantId -> tokenDataService.cleanUpExpiredTokensAfterPolicyRetentionPeriod(tenantId))
                .toList();
        // allOf completes once every per-tenant future completes; with no tenants the array is
        // empty and it completes at once.
        CompletableFuture<Void> allOfFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // Every future is already done at this point, so join only collects the per-tenant counts;
        // the collected list is not used afterwards.
        CompletableFuture<List<Integer>> allResultsFuture = allOfFuture.thenApply(v ->
                futures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()));
        // Blocks the job thread; if any tenant's cleanup failed, this throws a CompletionException
        // and the completion log is skipped.
        allResultsFuture.join();
        log.info("Completed cleanup of expired tokens tasks by applying tenant config policies.");
    }
}
