/*
 * How a value is compared: matches or startsWith.
 */
package com.vmware.horizon.common.api.components.group;

/**
 * Match semantics
 */
public enum MatchingRule {
   matches,
   startsWith
}
