/*
 * Leaf rule that tests one named attribute. The attribute name and the matching mode are held
 * here, while the condition and the value pass to LeafRule through its constructor. The
 * no-argument constructor leaves all four unset so they can be filled through setters or by JSON
 * binding.
 */
package com.vmware.horizon.common.api.components.group;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Rule to match an attribute value to a condition
 *
 */
public class AttributeRule extends LeafRule {

   private String attribute;
   private MatchingRule matchingRule;

   public AttributeRule()
   {
   }

   public AttributeRule(String attribute, Condition condition, MatchingRule matchingRule, String value)
   {
      super(condition, value);
      this.attribute = attribute;
      this.matchingRule = matchingRule;
   }

   public String getAttribute()
   {
      return attribute;
   }

   public void setAttribute(String attribute)
   {
      this.attribute = attribute;
   }

   public MatchingRule getMatchingRule()
   {
      return matchingRule;
   }

   public void setMatchingRule(MatchingRule matchingRule)
   {
      this.matchingRule = matchingRule;
   }

   @Override
   public String comparisonString()
   {
      // Gives text such as
      // AttributeRule[attribute=email,condition=is,matching=startsWith,value=a]; a field that is
      // not set prints as <null>.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("attribute", attribute)
         .append("condition", getCondition())
         .append("matching", matchingRule)
         .append("value", getValue())
         .toString();
   }
}
