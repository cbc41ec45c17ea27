package com.vmware.vidm.common.accesscontrol.decision.matcher;

/**
 * Argument order matters: only the second argument, from the rule, may contain wildcards.
 */
public interface ResourceMatcher {

    /**
     * Check if the two resource names match. The second parameter might be another pattern.
     * @param resourceName the name of the original resource
     * @param resourceNameFromRule the resource name from the rule entry. It might contain wildcards
     * @return true if resourceName matches the pattern of the other, otherwise false.
     */
    boolean matches(String resourceName, String resourceNameFromRule);
}
