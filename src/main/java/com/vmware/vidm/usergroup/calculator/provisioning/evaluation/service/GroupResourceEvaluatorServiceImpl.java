/*
 * Evaluator for groups: it uses the group data service and the businessOperationsExecutorUgs
 * executor, reports GROUP as its type and uses the group name as the display name. Its
 * filterResources override runs on the executor and drops groups before evaluation, so the result
 * map and the resume cursor see only the groups that pass the filter.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GroupResourceEvaluatorServiceImpl extends AbstractResourceEvaluatorService<Group>
        implements ResourceEvaluatorService {

    @Autowired
    public GroupResourceEvaluatorServiceImpl(GroupDataService groupDataService,
                                             @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(groupDataService, executor);
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.GROUP;
    }

    @Override
    protected String buildDisplayName(Group entity) {
        return entity.getName();
    }

    @Override
    protected CompletableFuture<List<Group>> filterResources(String tenantId, List<Group> resourcesFetched, Set<Integer> excludedDirectoryIds) {
        // A group is kept only if its directory internal id is neither 0 nor in
        // excludedDirectoryIds, so that set must be non-null; for example, with excluded ids {7},
        // groups in directories 0 and 7 are dropped and a group in directory 3 is kept.
        return CompletableFuture.supplyAsync(() -> resourcesFetched.stream().filter(group ->
                        !Objects.equals(0, group.getDirectoryInternalId()) && !excludedDirectoryIds.contains(group.getDirectoryInternalId()))
                .collect(Collectors.toList()), executor);
    }
}
