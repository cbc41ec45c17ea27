package com.vmware.horizon.common.api.components.group;

/**
 * Rule without children: a condition (is / isNot) on a value.
 */
public abstract class LeafRule extends GroupCompositionRule {

   private Condition condition;
   private String value;

   /**
    * No-arg constructor for JSON binding leaves condition and value null.
    */
   protected LeafRule()
   {
   }

   protected LeafRule(Condition condition, String value)
   {
      this.condition = condition;
      this.value = value;
   }

   public Condition getCondition()
   {
      return condition;
   }

   public void setCondition(Condition condition)
   {
      this.condition = condition;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }
}
