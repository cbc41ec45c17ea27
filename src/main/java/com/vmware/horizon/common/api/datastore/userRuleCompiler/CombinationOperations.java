/*
 * Boolean connectives, each holding its query text, AND or OR.
 */
package com.vmware.horizon.common.api.datastore.userRuleCompiler;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CombinationOperations {
   and("AND"),
   or("OR");

   public final String hql;

   CombinationOperations(@Nonnull String hql)
   {
      this.hql = hql;
   }

   /**
    * Returns the opposite connective: and gives or, and or gives and.
    */
   public CombinationOperations otherConnective()
   {
      return this == and ? or : and;
   }
}
