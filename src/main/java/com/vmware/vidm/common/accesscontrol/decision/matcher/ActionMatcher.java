package com.vmware.vidm.common.accesscontrol.decision.matcher;

/**
 * Argument order matters: only the second argument, from the rule, is treated as a pattern.
 */
public interface ActionMatcher {

    /**
     * Given two action names, check if these two action names match.
     *
     * @param actionNameOnResource The action name on the resource
     * @param actionNameFromRule The action name from the rule entry. It should be a matching pattern that can match multiple
     *                           actions on the resource.
     * @return true if these two action names match. Otherwise, return false;
     */
    boolean matches(String actionNameOnResource, String actionNameFromRule);
}
