/*
 * Template for condition matching. evaluate first rejects null inputs, then walks each operation
 * name in the rule conditions. For each name it resolves an Operation through the factory and
 * passes it, with the request attributes, to the subclass's matchConditions. Every operation must
 * match for a true result, so conditions combine with AND and the first failure ends the walk. An
 * empty conditions map therefore passes, while an unknown operation name fails the whole
 * evaluation instead of being skipped.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import com.vmware.vidm.common.accesscontrol.decision.exception.NotEnoughInformationException;
import com.vmware.vidm.common.accesscontrol.decision.operation.DefaultOperationFactory;
import com.vmware.vidm.common.accesscontrol.decision.operation.Operation;
import com.vmware.vidm.common.accesscontrol.decision.operation.OperationFactory;
import com.vmware.vidm.common.accesscontrol.decision.operation.exception.OperationNotSupportedException;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConditionMatcher implements ConditionMatcher {

    private static final Logger log = LoggerFactory.getLogger(BaseConditionMatcher.class);

    private OperationFactory operationFactory;

    /**
     * Defaults to DefaultOperationFactory so subclasses that supply no factory can still resolve
     * operation names.
     */
    protected BaseConditionMatcher() {
        this(new DefaultOperationFactory());
    }

    protected BaseConditionMatcher(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }


    @Override
    public boolean evaluate(@Nullable Map<String, String> requestAttributes,
                            @Nullable Map<String, Map<String, List<String>>> ruleConditions) throws NotEnoughInformationException {

        // Null on either side gives false, while an empty conditions map gives true from the loop
        // below. Null and empty are therefore not interchangeable here.
        if ((requestAttributes == null) || (ruleConditions == null)) {
            log.error("Either the expected or actual condition attributes are null.");
            return false;
        }


        return evaluateConditions(requestAttributes, ruleConditions);

    }

    private boolean evaluateConditions(Map<String, String> requestAttributes,
                                       Map<String, Map<String, List<String>>> ruleConditions) {

        for (Map.Entry<String, Map<String, List<String>>> ruleCondition : ruleConditions.entrySet()) {
            String operationName = ruleCondition.getKey();
            Map<String, List<String>> ruleConditionElements = ruleCondition.getValue();

            // A null element map counts as satisfied. A conditions map whose only entry has a null
            // value evaluates to true.
            if (ruleConditionElements == null) {
                log.debug("There are no rule conditions elements, So skip this operation.");
                continue;
            }

            try {
                Operation operation = operationFactory.getOperation(operationName);
                if (!matchConditions(operation, requestAttributes, ruleConditionElements)) {
                    log.debug("Failed to match the condition.");
                    return false;
                }


            } catch (OperationNotSupportedException e) {
                log.error("Condition operation not supported {}.", operationName, e);
                return false;
            }
        }

        return true;
    }



    /**
     * Implementations decide how one operation applies to the map of attribute names to rule
     * values. A false return ends the whole evaluation with false.
     */
    protected abstract boolean matchConditions(Operation operation,
                                               Map<String, String> requestAttributes,
                                               Map<String, List<String>> ruleConditionElements);

}
