/*
 * Evaluates users as provisioning resources. It reports USER as the resource type, uses the
 * username as the display name, and removes users that belong to excluded directories; fetching
 * and evaluation come from the base class, which is given the user data service and executor.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static java.util.concurrent.CompletableFuture.supplyAsync;

@Component
public class UserResourceEvaluatorServiceImpl extends AbstractResourceEvaluatorService<User> implements ResourceEvaluatorService {

    @Autowired
    public UserResourceEvaluatorServiceImpl(UserDataService userDataService,
                                             @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(userDataService, executor);
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.USER;
    }


    @Override
    protected String buildDisplayName(User entity) {
        return entity.getUsername();
    }

    /**
     * Filtering runs on the executor even when no directory is excluded, and in that case the
     * fetched list itself is returned; otherwise a new list keeps only users whose directory id is
     * not in the set. Example: with excluded {3} and users in directories 3 and 4, only the user
     * in directory 4 remains.
     */
    @Override
    protected CompletableFuture<List<User>> filterResources(String tenantId, List<User> resourcesFetched, Set<Integer> excludedDirectoryIds) {
        return supplyAsync(() -> excludedDirectoryIds.isEmpty() ? resourcesFetched :
            resourcesFetched.stream()
                .filter(user -> ! excludedDirectoryIds.contains(user.getDirectoryInternalId()))
                .collect(Collectors.toList()), executor);
    }

}
