/*
 * Abstract root of the group rule tree. Jackson polymorphic mapping makes each JSON object choose
 * its concrete rule class through a type property. Each subclass supplies comparisonString as a
 * text form of the rule. Equality, hashing and toString come from reflection over the fields of
 * the runtime class.
 */
package com.vmware.horizon.common.api.components.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
               @JsonSubTypes.Type(value = AllRule.class, name = "all"),
               @JsonSubTypes.Type(value = AnyRule.class, name = "any"),
               @JsonSubTypes.Type(value = AttributeRule.class, name = "attribute"),
               @JsonSubTypes.Type(value = GroupRule.class, name = "group"),
               @JsonSubTypes.Type(value = GroupIdRule.class, name = "groupId"),
               @JsonSubTypes.Type(value = GroupUuidRule.class, name = "groupUuid"),
               @JsonSubTypes.Type(value = ExternalGroupRule.class, name = "externalGroup"),
               @JsonSubTypes.Type(value = InternalGroupRule.class, name = "internalGroup"),
               @JsonSubTypes.Type(value = AllUsersRule.class, name = "allUsers")
})
public abstract class GroupCompositionRule {

   protected GroupCompositionRule()
   {
   }

   public abstract String comparisonString();

   @Override
   public int hashCode()
   {
      // Hashes the same non-static, non-transient fields that equals compares, so the two stay
      // consistent.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object o)
   {
      // Compares field by field through reflection; for collection rules this compares the child
      // lists, which calls each child's equals in turn.
      return EqualsBuilder.reflectionEquals(o, this);
   }

   @Override
   public String toString()
   {
      return ToStringBuilder.reflectionToString(this);
   }
}
