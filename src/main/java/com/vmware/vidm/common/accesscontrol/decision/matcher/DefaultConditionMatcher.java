/*
 * Lenient condition matching for one operation. Every key in the rule must be present in the
 * request attributes with a non-null value and must pass the operation. Any absence simply gives
 * false.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import com.vmware.vidm.common.accesscontrol.decision.operation.Operation;
import com.vmware.vidm.common.accesscontrol.decision.operation.OperationFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConditionMatcher extends BaseConditionMatcher {

    private final static Logger log = LoggerFactory.getLogger(DefaultConditionMatcher.class);

    public DefaultConditionMatcher() {
        super();
    }

    public DefaultConditionMatcher(OperationFactory operationFactory) {
        super(operationFactory);
    }

    @Override
    protected boolean matchConditions(Operation operation,
                                      Map<String, String> requestAttributes,
                                      Map<String, List<String>> ruleConditionElements) {
        // Early exit: if the request has fewer keys than the rule element map, at least one rule
        // key must be absent. Request {a} against rule keys {a, b} fails without any values being
        // checked. Extra request keys are allowed.
        if (requestAttributes.keySet().size() < ruleConditionElements.keySet().size()) {
            log.debug("Passing in {} condition attributes, but the actual only has {} condition attributes",
                    requestAttributes.keySet().size(), ruleConditionElements.keySet().size());
            return false;
        }

        for (Map.Entry<String, List<String>> actualEntry : ruleConditionElements.entrySet()) {
            // get returns null both for an absent key and for a key mapped to null, and both cases
            // fail the match.
            String expectedValue = requestAttributes.get(actualEntry.getKey());
            if (expectedValue == null) {
                log.debug("Could not find the expected condition attribute for key {}. ", actualEntry.getKey());
                return false;
            }

            // A null value list from the rule reaches the operation as an empty Optional. The
            // operation decides what having no expected values means.
            if (!operation.evaluate(actualEntry.getKey(), expectedValue, Optional.ofNullable(actualEntry.getValue()))) {
                log.debug("Did not find the expected condtiion value for the condition key {}.", actualEntry.getKey());
                return false;
            }


        }

        // Reached when every rule key passed, which includes an empty rule element map.
        return true;

    }


}
