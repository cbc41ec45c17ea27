package com.vmware.vidm.federation.ruleset.model;

/**
 * Rule resolution action
 */
public enum ResolutionAction {
    /**
     * Read and written under the "fed:action" key of RuleAdvice.
     */
    ALLOW,// Access granted
    DENY, // Access denied
    AUTH, // Authentication required; generate authenticator chain
    AUTH_CONTINUE_ON_FAILURE // Authentication required, do not break from condition lookup
}
