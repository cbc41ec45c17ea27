/*
 * Evaluator for directories: it connects the directory data service to the shared flow on the
 * businessOperationsExecutorUgs executor, reports DIRECTORY as its type and uses the directory
 * name as the display name. It keeps the pass-through filter and differs from the default only in
 * how it builds the desired hash.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DirectoryResourceEvaluatorServiceImpl extends AbstractResourceEvaluatorService<Directory>
    implements ResourceEvaluatorService {

    @Autowired
    public DirectoryResourceEvaluatorServiceImpl(DirectoryDataService directoryDataService,
                                                 @Qualifier("businessOperationsExecutorUgs")  ContextPassingExecutor executor) {
        super(directoryDataService, executor);
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.DIRECTORY;
    }

    // Directories marked for deletion get no desired hash
    @Override
    protected String createDesiredHash(Directory entity) {
        // Returns null for such directories, so their evaluation entry carries a null desired
        // hash; every other directory gets the same "T-" plus last modified date form as the base
        // method.
        return entity.isMarkedForDeletion() ? null : "T-" + entity.getLastModifiedDate();
    }

    @Nullable
    @Override
    protected String buildDisplayName(Directory entity) {
        return entity.getName();
    }
}
