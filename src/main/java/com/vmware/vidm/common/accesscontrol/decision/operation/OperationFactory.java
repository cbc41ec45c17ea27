package com.vmware.vidm.common.accesscontrol.decision.operation;

import com.vmware.vidm.common.accesscontrol.decision.operation.exception.OperationNotSupportedException;

/**
 * Factory for providing implementation of {@link Operation} based on conditions from
 * {@link RuleConditionOperatorTO}
 */
public interface OperationFactory {

    /**
     * @param operationName Conditional operation name.
     * @return {@link Operation} for the input conditional operation.
     * @throws OperationNotSupportedException Thrown when trying to get an operation that is not supported.
     */
    Operation getOperation(String operationName) throws OperationNotSupportedException;

}
