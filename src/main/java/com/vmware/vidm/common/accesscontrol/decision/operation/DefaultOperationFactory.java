/*
 * Maps an operator name to an Operation, with Equals as the only supported operator. Any other
 * name, including null, is reported as a checked OperationNotSupportedException.
 */
package com.vmware.vidm.common.accesscontrol.decision.operation;

import com.vmware.vidm.accesscontrol.RuleConditionOperatorTO;
import com.vmware.vidm.common.accesscontrol.decision.operation.exception.OperationNotSupportedException;

/**
 * Default implementation of {@link OperationFactory} that supports the Equals operation from
 * {@link RuleConditionOperatorTO}.
 */
public class DefaultOperationFactory implements OperationFactory {

    /**
     * Every EqualsOperation built by this factory compares values without regard to case.
     */
    private static final boolean CASE_INSENSITIVE_EQUALITY = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation getOperation(String operationName) throws OperationNotSupportedException {
        if (operationName == null) {
            throw new OperationNotSupportedException("Operation name cannot be null.");

        }

        // The name is compared case-insensitively with the enum constant's toString, so "equals"
        // and "EQUALS" both resolve. A new instance is created on each call.
        if (operationName.equalsIgnoreCase(RuleConditionOperatorTO.Equals.toString())) {
            return new EqualsOperation(CASE_INSENSITIVE_EQUALITY);
        } else {
            throw new OperationNotSupportedException(operationName + " is not a supported operation.");
        }
    }

}
