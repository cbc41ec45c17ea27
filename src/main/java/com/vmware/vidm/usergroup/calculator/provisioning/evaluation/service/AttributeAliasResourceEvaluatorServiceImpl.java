/*
 * Evaluator for attribute aliases: it connects the attribute alias data service and the executor
 * qualified as businessOperationsExecutorUgs to the shared flow. It reports ATTRIBUTE_ALIAS as its
 * type and uses the alias name as the display name, keeping the default hash and the pass-through
 * filter.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.datastore.AttributeAliasDataService;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AttributeAliasResourceEvaluatorServiceImpl extends AbstractResourceEvaluatorService<AttributeAlias>
        implements ResourceEvaluatorService {

    @Autowired
    public AttributeAliasResourceEvaluatorServiceImpl(
            AttributeAliasDataService attributeAliasDataService,
            @Qualifier("businessOperationsExecutorUgs")  ContextPassingExecutor executor) {

        super(attributeAliasDataService, executor);
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.ATTRIBUTE_ALIAS;
    }

    @Nullable
    @Override
    protected String buildDisplayName(AttributeAlias entity) {
        // Whatever getName returns, including null, becomes the entry's display name, as the
        // Nullable contract on the base method allows.
        return entity.getName();
    }
}
