/*
 * Carries the totals of users, groups and memberships as a JSON transfer object. Unknown JSON
 * properties are skipped on read, and values can be set through setters or through chained
 * with-methods.
 */
package com.vmware.vidm.usergroup.migration.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "EntityCountSummary", description = "Stores the count of entities (Users/Groups/Memberships)")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntityCountSummaryTO {
   /**
    * All three counts are primitives that default to 0, so NON_NULL never omits them: a summary
    * built without withGroups still writes groups as 0.
    */
   private int users;
   private int groups;
   private int memberships;

   @Schema(description = "Number of Users in the system")
   public int getUsers() {
      return users;
   }

   public void setUsers(final int users) {
      this.users = users;
   }

   /**
    * Assigns the field on this same instance and returns it, with no copy made, so the
    * with-methods chain.
    */
   public EntityCountSummaryTO withUsers(final int users) {
      this.users = users;
      return this;
   }

   @Schema(description = "Number of Groups in the system")
   public int getGroups() {
      return groups;
   }

   public void setGroups(final int groups) {
      this.groups = groups;
   }

   public EntityCountSummaryTO withGroups(final int groups) {
      this.groups = groups;
      return this;
   }

   @Schema(description = "Number of Memberships in the system")
   public int getMemberships() {
      return memberships;
   }

   public void setMemberships(final int memberships) {
      this.memberships = memberships;
   }

   public EntityCountSummaryTO withMemberships(final int memberships) {
      this.memberships = memberships;
      return this;
   }

}
