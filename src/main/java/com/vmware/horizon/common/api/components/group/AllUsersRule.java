/*
 * Rule with no fields and a fixed comparison string; every instance compares equal, so the shared
 * RULE instance can stand in for any of them.
 */
package com.vmware.horizon.common.api.components.group;

/**
 * Rule to match all users
 */
public class AllUsersRule extends GroupCompositionRule {

   public static final AllUsersRule RULE = new AllUsersRule();

   @Override
   public String comparisonString()
   {
      return "AllUsers";
   }
}
