package com.vmware.vidm.federation.ruleset;

/**
 * An exception thrown when marking the ruleset resolution as ALLOW is acceptable and the actual
 * exception should be discarded.
 */
public class AllowActionOnRuleException extends RuntimeException {}
