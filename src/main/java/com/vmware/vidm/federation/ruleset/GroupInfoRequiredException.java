package com.vmware.vidm.federation.ruleset;

/**
 * Thrown when a rule needs the user's group information to be evaluated
 * but it is not available.
 */
public class GroupInfoRequiredException extends RuntimeException {

}
