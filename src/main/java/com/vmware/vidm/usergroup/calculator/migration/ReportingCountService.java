/*
 * Fills a DiffSummary with entity counts from two sources. The first source is the stored
 * provisioning state, counted per resource type for the tenant's internal config. The second is
 * the downstream system, reached through the context's adapter client. The steps run as one
 * CompletableFuture chain: stored counts are set first, then the downstream user total, then the
 * downstream group total. The two downstream fetches are composed on the injected executor. The
 * DiffSummary is changed in place and the same ReportingContext is returned once every step
 * finishes, so the summary should be read only after the future completes.
 */
package com.vmware.vidm.usergroup.calculator.migration;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.DownstreamEntityFetcher;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.ProvisioningStateCountByResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ReportingCountService
{
    private static final Logger log = LoggerFactory.getLogger(ReportingCountService.class);

    // Downstream lists are fetched one entry at a time; only their total result count is used
    public static final int START_INDEX = 1;
    public static final int PAGE_SIZE = 1;

    private final DownstreamEntityFetcher downstreamEntityFetcher;
    private final ProvisioningStateDataService provisioningStateDataService;

    /**
     * Runs the two downstream fetch compositions; the step that sets the stored counts runs on
     * whichever thread completes the data service future.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public ReportingCountService(DownstreamEntityFetcher downstreamEntityFetcher,
                                 ProvisioningStateDataService provisioningStateDataService,
                                 @Qualifier("businessOperationsExecutorUgs")
                                 final ContextPassingExecutor executor)
    {
        this.downstreamEntityFetcher = downstreamEntityFetcher;
        this.provisioningStateDataService = provisioningStateDataService;
        this.executor = executor;
    }

    /**
     * A failure in any step completes the returned future exceptionally and skips the later steps,
     * so the summary can be left with only some counts set. Memberships are counted only on the
     * stored side; the downstream side gets users and groups only.
     */
    public CompletableFuture<ReportingContext> setInitialCountsInDiffSummary(String tenantId,
                                                                             ReportingContext reportingContext,
                                                                             DiffSummary diffSummary)
    {
        log.debug("Setting initial counts in diff summary for tenant: {}", tenantId);
        AdapterClient adapterClient = reportingContext.getAdapterClient();
        ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();

        // UGS entity details - source of truth from DB
        return provisioningStateDataService.countProvisioningStateByResourceType(tenantId,
                provisioningConfig.getInternalConfigId())
            .thenAccept(countsByResourceType -> {
                // A resource type with no entry in the stored counts is set to 0 rather than left
                // unset.
                diffSummary.getUgsEntityCounts()
                    .setUsersCount(getCounts(countsByResourceType, ProvisioningResourceType.USER))
                    .setGroupsCount(getCounts(countsByResourceType, ProvisioningResourceType.GROUP))
                    .setMembershipsCount(getCounts(countsByResourceType, ProvisioningResourceType.MEMBERSHIP));
            })
            // Downstream entity details - source of truth from downstream
            .thenComposeAsync(ignore -> downstreamEntityFetcher.fetchUsers(adapterClient, provisioningConfig,
                    ReportingCountService.START_INDEX, ReportingCountService.PAGE_SIZE)
                .thenAccept(userLists -> diffSummary.getDownstreamEntityCounts()
                    .setUsersCount(userLists.getTotalResults())),
                this.executor
            )
            .thenComposeAsync(ignore -> downstreamEntityFetcher.fetchGroups(adapterClient, provisioningConfig,
                    ReportingCountService.START_INDEX, ReportingCountService.PAGE_SIZE)
                    .thenAccept(groupLists -> diffSummary.getDownstreamEntityCounts()
                            .setGroupsCount(groupLists.getTotalResults())),
                this.executor
            )
            .thenApply(ignore -> reportingContext);
    }

    /**
     * Returns the count of the first entry whose resource type equals the requested one, or 0 when
     * none matches. For entries [GROUP:4, USER:12] and USER it returns 12. With a duplicated type
     * only the first entry's count is used, and an empty list gives 0.
     */
    private int getCounts(List<ProvisioningStateCountByResourceType> counts,
                          ProvisioningResourceType provisioningResourceType)
    {
        return counts.stream()
                .filter(count -> count.getResourceType().equals(provisioningResourceType))
                .findFirst()
                .map(ProvisioningStateCountByResourceType::getCount)
                .orElse(0);
    }
}
