/*
 * A leaf group-composition rule that matches a group by its uuid, holding nothing beyond the
 * condition and value from LeafRule.
 */
package com.vmware.horizon.common.api.components.group;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Leaf rule on a group given by its uuid, for example GroupUuidRule[condition=is,value=<uuid>].
 */
public class GroupUuidRule extends LeafRule {

   public GroupUuidRule()
   {
   }

   public GroupUuidRule(Condition condition, String value)
   {
      super(condition, value);
   }

   @Override
   public String comparisonString()
   {
      // Builds the text from condition and value alone, so equal pairs give equal strings whatever
      // the instance.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("condition", getCondition())
         .append("value", getValue())
         .toString();
   }
}
