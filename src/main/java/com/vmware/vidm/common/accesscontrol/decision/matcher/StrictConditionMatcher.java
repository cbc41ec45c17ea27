/*
 * Strict condition matching for one operation: a rule key absent from the request attributes
 * counts as missing information, not as a mismatch. Keys that are present are evaluated as they
 * come, and a failing value returns false at once. Only when every present key passes are the
 * missing keys reported together in a MissingConditionAttributesException.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.common.accesscontrol.decision.operation.Operation;
import com.vmware.vidm.common.accesscontrol.decision.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrictConditionMatcher extends BaseConditionMatcher {

    private static final Logger log = LoggerFactory.getLogger(StrictConditionMatcher.class);

    public StrictConditionMatcher() {
        super();
    }

    public StrictConditionMatcher(OperationFactory operationFactory) {
        super(operationFactory);
    }

    @Override
    protected boolean matchConditions(Operation operation, Map<String, String> requestAttributes,
                                      Map<String, List<String>> ruleConditionElements) {

        List<String> missingRequestAttributes = new ArrayList<>();

        for (Map.Entry<String, List<String>> ruleConditionEntry : ruleConditionElements.entrySet()) {
            // containsKey is used, so a key mapped to null counts as present and its null value is
            // handed to the operation.
            if (!requestAttributes.containsKey(ruleConditionEntry.getKey())) {
                missingRequestAttributes.add(ruleConditionEntry.getKey());
                // Collecting rather than returning lets a failing value on another key still
                // decide the result. With rule keys {country, tier}, request {country: FR} and
                // country failing, the result is false in either iteration order.
                continue;
            }

            String requestAttributeValue = requestAttributes.get(ruleConditionEntry.getKey());
            if (!operation.evaluate(ruleConditionEntry.getKey(), requestAttributeValue,
                    Optional.ofNullable(ruleConditionEntry.getValue()))) {

                log.debug("Did not find the expected condition value for the condition key {}.",
                        ruleConditionEntry.getKey());
                return false;
            }
        }

        // With request {country: US} passing and tier absent, the exception lists [tier]. An empty
        // rule element map returns true.
        if (missingRequestAttributes.isEmpty()) {
            return true;
        }

        throw MissingConditionAttributesException.withMissingKeys(Optional.of(missingRequestAttributes));

    }
}
