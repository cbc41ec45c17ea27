/*
 * Holds a group's membership definition: lists of explicitly added and excluded users by numeric
 * id and by UUID string, plus a composition rule that may be null. The JSON creator constructor
 * takes the id lists and the rule, but not the UUID lists, which are filled through their setters.
 * Getters return the stored lists themselves, so changes made through them change this object.
 */
package com.vmware.horizon.common.api.components.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Group membership definition: explicitly added and excluded users plus an optional composition rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDefinition {

   /**
    * Shared instance built from immutable empty lists, so adding to or removing from any of its
    * lists throws UnsupportedOperationException.
    */
   public static final GroupDefinition EMPTY_GROUP = new GroupDefinition(Collections.<Integer>emptyList(),
                                                                         Collections.<Integer>emptyList(),
                                                                         null);

   private List<Integer> addedUserIds;
   private List<Integer> excludedUserIds;
   private List<String> addedUserUuids;
   private List<String> excludedUserUuids;
   private GroupCompositionRule rule;

   public GroupDefinition()
   {
      this((GroupCompositionRule) null);
   }

   public GroupDefinition(@Nullable GroupCompositionRule rule)
   {
      this(null, null, rule);
   }

   @JsonCreator
   public GroupDefinition(@Nullable @JsonProperty("addedUserIds") List<Integer> addedUserIds,
                          @Nullable @JsonProperty("excludedUserIds") List<Integer> excludedUserIds,
                          @Nullable @JsonProperty("rule") GroupCompositionRule rule)
   {
      // A null id list is replaced with a new mutable ArrayList, so the id getters of a newly
      // constructed instance never return null.
      this.addedUserIds = addedUserIds;
      if (addedUserIds == null)
      {
         this.addedUserIds = new ArrayList<Integer>();
      }
      this.excludedUserIds = excludedUserIds;
      if (excludedUserIds == null)
      {
         this.excludedUserIds = new ArrayList<Integer>();
      }

      // The UUID lists always start as immutable empty lists; to add entries, first install a list
      // with the setter.
      addedUserUuids = Collections.emptyList();
      excludedUserUuids = Collections.emptyList();
      this.rule = rule;
   }

   @Nonnull
   public List<Integer> getAddedUserIds()
   {
      return addedUserIds;
   }

   /**
    * Stores the given reference as it is; nothing here checks for null or copies the list.
    */
   public void setAddedUserIds(@Nonnull List<Integer> addedUserIds)
   {
      this.addedUserIds = addedUserIds;
   }

   @Nonnull
   public List<Integer> getExcludedUserIds()
   {
      return excludedUserIds;
   }

   public void setExcludedUserIds(@Nonnull List<Integer> excludedUserIds)
   {
      this.excludedUserIds = excludedUserIds;
   }

   @Nullable
   public GroupCompositionRule getRule()
   {
      return rule;
   }

   public void setRule(@Nullable GroupCompositionRule rule)
   {
      this.rule = rule;
   }

   @Nonnull
   public List<String> getAddedUserUuids()
   {
      return addedUserUuids;
   }

   public void setAddedUserUuids(List<String> addedUserUuids)
   {
      this.addedUserUuids = addedUserUuids;
   }

   @Nonnull
   public List<String> getExcludedUserUuids()
   {
      return excludedUserUuids;
   }

   public void setExcludedUserUuids(List<String> excludedUserUuids)
   {
      this.excludedUserUuids = excludedUserUuids;
   }

}
