/*
 * Names one message attribute and the values it may take, with the match type always ONE_OF.
 */
package com.vmware.vidm.common.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SelectorRule {
   private final String attributeName;
   private final Set<String> attributeValues;
   private final MatchType matchType;

   public SelectorRule(final String attributeName, final String... attributeValues) {
      this.attributeName = attributeName;
      // Values are copied into a HashSet, so duplicates collapse and order is lost; with no values
      // the set is empty.
      this.attributeValues = new HashSet<>(Arrays.asList(attributeValues));
      matchType = MatchType.ONE_OF;
   }

   public String getAttributeName() {
      return attributeName;
   }

   public Set<String> getAttributeValues() {
      return Collections.unmodifiableSet(attributeValues);
   }

   public MatchType getMatchType() {
      return matchType;
   }
}
