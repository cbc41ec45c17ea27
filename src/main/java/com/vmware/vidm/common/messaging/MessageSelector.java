/*
 * Holds a set of SelectorRule objects; without equals overridden, only the same instance passed
 * twice collapses.
 */
package com.vmware.vidm.common.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MessageSelector {
   private final Set<SelectorRule> rules;

   public MessageSelector(SelectorRule... rules) {
      this.rules = new HashSet<>(Arrays.asList(rules));
   }

   public Set<SelectorRule> getRules() {
      return Collections.unmodifiableSet(rules);
   }
}
