package com.vmware.vidm.common.messaging;

/**
 * ONE_OF is the only constant, and SelectorRule always assigns it.
 */
public enum MatchType {
   /** A matched attribute value must be contained within a set of values */
   ONE_OF
}
