package com.vmware.vidm.common.accesscontrol.decision.operation;

import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents an operation to be performed on condition to determine rule has matched.
 */
@ParametersAreNonnullByDefault
public interface Operation {

    /**
     * Evaluates the operation for the given values.
     * @param ruleConditionKey Condition key representing the conditions in rule.
     * @param leftOperand String representing the resources value.
     * @param rightOperands String representing right operand values.
     * @return <tt>true</tt> to indicate match<br>
     *      <tt>false</tt> otherwise
     */
    boolean evaluate(String ruleConditionKey, String leftOperand, Optional<List<String>> rightOperands);

}
