/*
 * Collects every app-access rule set of a tenant from the access-control service by reading page
 * after page into one list. getRuleSets moves onto the injected executor, then getAllRuleSets
 * requests page startIndex with PAGE_SIZE items, appends them and recurses with the next page. The
 * recursion stops when a page is empty or shorter than PAGE_SIZE. Failures anywhere in the chain
 * go to the shared communication handler.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.utils.OperationsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuthRuleSetFetcher {

    static final String APP_ACCESS_TAG = "APP_ACCESS";
    public static final String ACS_SERVICE = "acs";
    /**
     * Items requested per page. A full page triggers another request.
     */
    static int PAGE_SIZE = 20;

    /**
     * Pages are numbered from 1, and the index grows by one per page, not by PAGE_SIZE.
     */
    static final int FETCH_START_INDEX = 1;


    private final IAcsService ruleSetService;
    private final ContextPassingExecutor executor;

    @Autowired
    public AuthRuleSetFetcher(IAcsService ruleSetService,
                              @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.ruleSetService = ruleSetService;
        this.executor = executor;
    }

    public CompletableFuture<List<RuleSetMedia>> getRuleSets(final String tenantId) {

        // A new accumulator list is created for each call and shared by all pages of that call.
        return CompletableFuture.supplyAsync(() -> tenantId, executor)
                .thenComposeAsync(theTenantId -> getAllRuleSets(theTenantId, FETCH_START_INDEX, new ArrayList<>()),
                        executor)
                .exceptionally(cause -> OperationsUtils.handleUnexpectedCommunicationException(ACS_SERVICE, cause));

    }

    /**
     * Example with PAGE_SIZE 20 and 45 rule sets: pages 1 and 2 return 20 each and recurse, and
     * page 3 returns 5, ending with 45 items. With exactly 40 rule sets, page 3 comes back empty
     * and the list is returned as it stands.
     */
    private CompletableFuture<List<RuleSetMedia>> getAllRuleSets(final String tenantId, final int startIndex,
                                                                 final List<RuleSetMedia> rulesets) {

        return ruleSetService.getAllRuleSets(tenantId, startIndex, PAGE_SIZE, APP_ACCESS_TAG)
                .thenComposeAsync(ruleSetListMedia -> {
                    if (ruleSetListMedia.getItems().isEmpty()) {
                        return CompletableFuture.completedFuture(rulesets);
                    }

                    rulesets.addAll(ruleSetListMedia.getItems());

                    if (ruleSetListMedia.getItems().size() < PAGE_SIZE) {
                        //end of list
                        return CompletableFuture.completedFuture(rulesets);
                    } else {
                        return getAllRuleSets(tenantId, startIndex + 1, rulesets);
                    }
                }, executor);
    }

}
