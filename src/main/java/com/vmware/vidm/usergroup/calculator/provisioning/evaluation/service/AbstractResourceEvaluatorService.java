/*
 * Shared evaluation flow for one provisioning resource type: the WindowProcessable data service
 * fetches entities, either by internal ids or by a last-modified window continued after a given
 * internal id. filterResources may then drop some of them, and calculateResourceEvaluationResult
 * runs on the executor to turn the list into a ResourceEvaluationResult. That result carries a
 * resume cursor taken from the last entity and a map from resource internal id to desired hash and
 * display name. Subclasses supply buildDisplayName and the resource type, and may override
 * createDesiredHash and filterResources.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ProvisioningStateEntityEvaluationResult;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceEvaluationResult;
import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;
import com.vmware.vidm.usergroup.datastore.WindowProcessable;
import com.vmware.vidm.usergroup.model.Processable;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResourceEvaluatorService<T extends Processable> implements ResourceEvaluatorService {
    private final Logger log = LoggerFactory.getLogger(AbstractResourceEvaluatorService.class);

    protected WindowProcessable<T> dataService;
    protected ContextPassingExecutor executor;

    public AbstractResourceEvaluatorService(WindowProcessable<T> dataService, ContextPassingExecutor executor) {
        this.dataService = dataService;
        this.executor = executor;
    }

    /**
     * Works on the list it is given, in the given order; for an empty list the returned status has
     * neither a last internal id nor a last modified time set.
     */
    public ResourceEvaluationResult calculateResourceEvaluationResult(@Nonnull List<T> entities, int limit) {
        log.debug("A total of {} resource evaluation entities fetched for given time window", entities.size());

        // The last fetched entry marks where the next query continues
        Optional<T> last = entities.isEmpty() ? Optional.empty() :
                Optional.of(entities.get(entities.size() - 1));

        ResourceQueryStatus resourceQueryStatus = new ResourceQueryStatus();

        if (last.isPresent()) {
            T lastEntry = last.get();
            resourceQueryStatus.withLastInternalId(lastEntry.getResourceInternalId());
            // Optional.of requires the last entity's modified date to be non-null here.
            resourceQueryStatus.withLastModifiedTime(Optional.of(lastEntry.getLastModifiedDate()));
        }

        return new ResourceEvaluationResult(resourceQueryStatus, calculateProvisionStateEvaluationInfoMap(entities));
    }

    /**
     * Entities that share a resource internal id collapse into one entry, and the later one in
     * list order wins, because HashMap.put replaces the earlier value.
     */
    private Map<Long, ProvisioningStateEntityEvaluationResult> calculateProvisionStateEvaluationInfoMap(@Nonnull List<T> entities) {
        Map<Long, ProvisioningStateEntityEvaluationResult> provisionStateEvaluationInfoMap = new HashMap<>();

        for (T entity : entities) {
            ProvisioningStateEntityEvaluationResult provisioningStateEntityEvaluationResult
                    = new ProvisioningStateEntityEvaluationResult();

            provisionStateEvaluationInfoMap.put(entity.getResourceInternalId(),
                    provisioningStateEntityEvaluationResult
                            .withDesiredHash(createDesiredHash(entity))
                            .withDisplayName(buildDisplayName(entity)));
        }

        return provisionStateEvaluationInfoMap;
    }

    /**
     * The default hash is "T-" followed by the string form of the last modified date, so a new
     * last modified date yields a new hash.
     */
    protected String createDesiredHash(T entity) {
        return "T-" + entity.getLastModifiedDate();
    }

    @Nullable
    protected abstract String buildDisplayName(T entity);

    @Override
    public CompletableFuture<ResourceEvaluationResult> findByResourceInternalIds(String tenantId, Set<Long> resourceInternalIds, Set<Integer> excludedDirectoryIds) {
        // An empty fetch skips filterResources and completes at once; otherwise the filter's
        // future is awaited, and the evaluation then runs on the executor rather than on the
        // thread that completed the fetch.
        return dataService.findEntitiesToProcessByInternalIds(tenantId, resourceInternalIds)
                .thenCompose((List<T> resourcesFetched) -> resourcesFetched.isEmpty()
                        ? CompletableFuture.completedFuture(resourcesFetched)
                        : filterResources(tenantId, resourcesFetched, excludedDirectoryIds))
                .thenApplyAsync((List<T> resources) -> calculateResourceEvaluationResult(resources, resourceInternalIds.size()), executor);
    }

    @Override
    public CompletableFuture<ResourceEvaluationResult> findNextPageModifiedResourcesByLastModifiedTimeBetween(String tenantId, Integer configId,
                                                                                                             LocalDateTime fromTime, LocalDateTime toTime,
                                                                                                             int limit, Long resourceInternalIdAfter, Set<Integer> excludedDirectoryIds) {
        if (log.isDebugEnabled()) {
            log.debug("Fetching modified {}} entities for tenant {} config {} and given last modified time window {}, {}",
                    getProvisioningResourceType(), tenantId, configId, fromTime, toTime);
        }

        // A null resourceInternalIdAfter is passed on as an empty Optional; unlike the id lookup,
        // this path calls filterResources even for an empty page.
        return dataService.findEntitiesLastModifiedBetween(tenantId, fromTime, toTime, Optional.ofNullable(resourceInternalIdAfter), limit)
                .thenCompose((List<T> resourcesFetched) -> filterResources(tenantId, resourcesFetched, excludedDirectoryIds))
                .thenApplyAsync((List<T> resources) -> calculateResourceEvaluationResult(resources, limit), executor);
    }

    /**
     * The default hook returns the fetched list unchanged as an already completed future;
     * subclasses override it to drop entities, for example by directory.
     */
    protected CompletableFuture<List<T>> filterResources(String tenantId, List<T> resourcesFetched, Set<Integer> excludedDirectoryIds) {
        log.debug("Filter resource with default method. tenant={}, excludedDirectoryIds ={}", tenantId, excludedDirectoryIds);

        return CompletableFuture.completedFuture(resourcesFetched);
    }
}
