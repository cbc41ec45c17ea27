/*
 * Polarity of a leaf rule's test: is or isNot.
 */
package com.vmware.horizon.common.api.components.group;

public enum Condition {
   is,
   isNot
}
