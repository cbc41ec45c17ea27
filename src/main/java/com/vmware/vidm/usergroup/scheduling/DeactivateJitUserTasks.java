/*
 * Quartz job that starts JIT user deactivation for every tenant at once and blocks until all of it
 * finishes. Tenant ids come from the OAuth2 client data service, each tenant gets its own future
 * from the deactivation service, and the job thread waits on all of them together.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.OAuth2ClientDataService;
import com.vmware.vidm.usergroup.service.DeactivateJitUserService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeactivateJitUserTasks extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(DeactivateJitUserTasks.class);

    @Autowired
    DeactivateJitUserService deactivateJitUserService;

    @Autowired
    OAuth2ClientDataService oAuth2ClientDataService;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        log.info("About to deactivate JIT user tasks");
        deactivateJitUserTask();
    }

    /**
     * Deactivate all JIT user tasks.
     * This will iterate through all tenants and run the JIT user deactivation for each of them.
     */
    private void deactivateJitUserTask() {
        // Blocks until the tenant list is available; if that future fails, join throws and no
        // tenant is processed.
        final List<String> allTenantIds = oAuth2ClientDataService.getAllTenantIds().join();
        // Every deactivation is started before any is awaited, so tenants can proceed
        // concurrently. With zero tenants the list is empty and allOf completes immediately.
        final List<CompletableFuture<Void>> futures = allTenantIds.stream()
                .map(tenantId -> deactivateJitUserService.deactivateJitUser(tenantId))
                .collect(Collectors.toList());
        final CompletableFuture<Void>[] allFutures = futures.toArray(new CompletableFuture[0]);

        // allOf completes only after every future does. If any tenant failed, the join below
        // throws a CompletionException, even though the other tenants' work was already started.
        // The collected list of Void results is never used.
        final CompletableFuture<List<Void>> results = CompletableFuture.allOf(allFutures)
                .thenApply((v) -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()))
                .thenApply(Function.identity());

        results.join();
        // Reached only when every tenant's deactivation completed without error.
        log.info("Completed deactivate JIT users tasks.");
    }
}
