package com.vmware.horizon.common.api.components.group;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Leaf rule on a group of an external directory, given by its external id.
 */
public class ExternalGroupRule extends LeafRule {

   public ExternalGroupRule()
   {
   }

   public ExternalGroupRule(Condition condition, String value)
   {
      super(condition, value);
   }

   @Override
   public String comparisonString()
   {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("condition", getCondition())
         .append("value", getValue())
         .toString();
   }
}
