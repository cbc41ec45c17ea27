/*
 * Maps each group composition to the connective that joins user conditions: any becomes or, and
 * all becomes and.
 */
package com.vmware.horizon.common.api.components.group;

import com.vmware.horizon.common.api.datastore.userRuleCompiler.CombinationOperations;

public enum CompositionOperation {
   any(CombinationOperations.or),
   all(CombinationOperations.and);

   public final CombinationOperations userCombineOp;

   CompositionOperation(CombinationOperations userCombineOp)
   {
      this.userCombineOp = userCombineOp;
   }
}
