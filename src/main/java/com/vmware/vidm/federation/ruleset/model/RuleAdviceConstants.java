/*
 * JSON key names under which RuleAdvice writes and reads its fields; changing one changes the
 * format it reads and writes.
 */
package com.vmware.vidm.federation.ruleset.model;

public class RuleAdviceConstants {
    public static final String RESOLUTION_ACTION_ATTRIBUTE = "fed:action";
    public static final String RESOLUTION_TTL_ATTRIBUTE = "fed:ttl";
    public static final String CUSTOM_ERROR_ID_ATTRIBUTE = "fed:customErrorId";
    public static final String AUTH_CHAIN_LIST_ATTRIBUTE = "fed:authChaining";

    private RuleAdviceConstants() {
    }
}
