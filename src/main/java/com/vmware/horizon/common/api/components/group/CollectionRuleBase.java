/*
 * Base for rules that hold an ordered list of child rules and a composition operation fixed by the
 * subclass constructor. The comparison string asks each child for its own comparison string and
 * nests the results, so a whole rule tree becomes one piece of text. The composition is left out
 * of JSON because the subtype name already decides it.
 */
package com.vmware.horizon.common.api.components.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class CollectionRuleBase extends GroupCompositionRule {

   @JsonIgnore
   private final CompositionOperation composition;
   private List<GroupCompositionRule> rules;

   protected CollectionRuleBase(CompositionOperation composition)
   {
      this(composition, null);
   }

   protected CollectionRuleBase(CompositionOperation composition, List<GroupCompositionRule> rules)
   {
      Preconditions.checkNotNull(composition);
      this.composition = composition;
      this.rules = rules;
      // A missing list becomes a fresh mutable one, so getRules never returns null.
      if (this.rules == null) {
         this.rules = new ArrayList<>();
      }
   }

   @Nonnull
   public CompositionOperation getComposition()
   {
      return composition;
   }

   @Nonnull
   public List<GroupCompositionRule> getRules()
   {
      return rules;
   }

   public void setRules(@Nonnull List<GroupCompositionRule> rules)
   {
      // Null is rejected with a NullPointerException, and the list is stored as given without a
      // copy.
      Preconditions.checkNotNull(rules);
      this.rules = rules;
   }

   public Collection<String> childrenComparisonStrings()
   {
      // Child order is kept, so the same children in a different order give a different string; a
      // null child throws here.
      ArrayList<String> childrenStrings = new ArrayList<>(rules.size());
      for (GroupCompositionRule child : getRules()) {
         childrenStrings.add(child.comparisonString());
      }
      return childrenStrings;
   }

   /**
    * Takes the child strings as a parameter, so a caller can pass a prepared collection. For
    * example, two GroupRule children give
    * AllRule[composition=all,children=[GroupRule[condition=is,value=a],GroupRule[condition=isNot,value=b]]],
    * and no children give children=[].
    */
   public String comparisonString(Collection<String> children)
   {
      StringBuilder childrenString = new StringBuilder()
         .append("[")
         .append(StringUtils.join(children, ","))
         .append("]");

      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("composition", getComposition())
         .append("children", childrenString.toString())
         .toString();
   }

   @Override
   public String comparisonString()
   {
      return comparisonString(childrenComparisonStrings());
   }
}
