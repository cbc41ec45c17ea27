package com.vmware.vidm.common.accesscontrol.decision.matcher;

import com.vmware.vidm.common.accesscontrol.decision.exception.NotEnoughInformationException;

import java.util.List;
import java.util.Map;

/**
 * The outer map is keyed by operation name. Each inner map goes from attribute key to the allowed
 * values for that key.
 */
public interface ConditionMatcher {

    /**
     * Check if the two maps of expected and actual condition elements matches.
     * @param requestAttributes the request attributes instantiated from resource information provider
     * @param ruleConditions the policy conditions listed in a rule
     * @return true if they matches, otherwise false
     * @throws NotEnoughInformationException if request attributes does not provide required attribute to evaluate
     */
    boolean evaluate(Map<String, String> requestAttributes, Map<String, Map<String, List<String>>> ruleConditions)
            throws NotEnoughInformationException;
}
