/*
 * Holds the string identifiers used in access-control policies: resource names under the vrn:acs:
 * prefix, action names under the acs: prefix, and one condition key. Every value is built by
 * concatenating a prefix with a fixed name, so changing a prefix changes every value derived from
 * it. The private constructor throws, so the class can't be instantiated, even by reflection.
 */
package com.vmware.vidm.accesscontrol;

public class AccessControlMetadataConstants {
    private AccessControlMetadataConstants() {
        throw new IllegalStateException("Utility class");
    }

    public static final String SERVICE_PREFIX_WITH_SEPARATOR = "acs:";

    // ----------------------------------------
    // Resources
    // ----------------------------------------
    public static final String RESOURCES_PREFIX = "vrn:acs:";
    /**
     * Resolves to vrn:acs:myRules; resources take the vrn:acs: prefix, while actions and the
     * condition key take acs:.
     */
    public static final String RESOURCES_MY_RULES = RESOURCES_PREFIX + "myRules";
    public static final String RESOURCES_RULE_SETS = RESOURCES_PREFIX + "ruleSets";
    /**
     * Resolves to vrn:acs:*, the wildcard form under the same prefix as the named resources.
     */
    public static final String RESOURCES_ACS_ALL = RESOURCES_PREFIX + "*";

    // ----------------------------------------
    // Actions
    // ----------------------------------------
    public static final String ACTIONS_READ_MY_RULES = SERVICE_PREFIX_WITH_SEPARATOR + "readMyRules";
    public static final String ACTIONS_READ_RULE_SETS = SERVICE_PREFIX_WITH_SEPARATOR + "readRuleSets";
    /**
     * Resolves to acs:manageRuleSets, kept separate from the read action acs:readRuleSets.
     */
    public static final String ACTIONS_MANAGE_RULE_SETS = SERVICE_PREFIX_WITH_SEPARATOR + "manageRuleSets";

    // ----------------------------------------
    // Conditions
    // ----------------------------------------
    public static final String RESOURCE_CONDITION_KEY = SERVICE_PREFIX_WITH_SEPARATOR + "resources";
}
