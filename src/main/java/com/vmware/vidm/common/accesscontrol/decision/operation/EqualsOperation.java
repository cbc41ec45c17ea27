/*
 * Tests whether a resource value equals any of a rule's right-hand values, with case sensitivity
 * fixed at construction. The first matching value ends the scan with true.
 */
package com.vmware.vidm.common.accesscontrol.decision.operation;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Operation} to evaluate {@link RuleConditionOperatorTO#Equals}.
 */
public class EqualsOperation implements Operation {

    private static final Logger log = LoggerFactory.getLogger(EqualsOperation.class);

    /**
     * Chosen once in the constructor; DefaultOperationFactory always passes true.
     */
    private boolean caseInsensitiveEquality;

    public EqualsOperation(boolean caseInsensitiveEquality) {
        this.caseInsensitiveEquality = caseInsensitiveEquality;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluate(String ruleConditionKey, String leftOperand,
            Optional<List<String>> rightOperands) {
        // An empty Optional or an empty list means nothing can match, so the result is false. The
        // condition key plays no part in the comparison.
        if (rightOperands.isPresent()) {
            for (String rightOperand : rightOperands.get()) {
                if (caseInsensitiveEquality) {
                    // StringUtils comparisons accept nulls: two nulls count as equal, but a null
                    // does not equal a non-null value. With case-insensitive matching, "Admin"
                    // against ["user","ADMIN"] returns true on the second value.
                    if (StringUtils.equalsIgnoreCase(rightOperand, leftOperand)) {
                        log.debug("Matched the case insensitive eqauls for {} and {}.", leftOperand, rightOperand);
                        return true;
                    }
                } else {
                    if (StringUtils.equals(rightOperand, leftOperand)) {
                        log.debug("Matched the case sensitive eqauls for {} and {}.", leftOperand, rightOperand);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Indicates whether case insensitive equality is required
     * @return <tt>true</tt> to indicate case insensitive equality<br>
     *      <tt>false</tt> otherwise
     */
    public boolean isCaseInsensitiveEquality() {
        return this.caseInsensitiveEquality;
    }
}
