/*
 * Groups the user, group and membership diff configurations that apply to one target system. Each
 * getter is marked NotNull with its own message key and Valid, so validation fails if any of the
 * three is missing and then checks the contents of each. The with-methods assign a field and
 * return this, so a full config can be built in one chained expression. Jackson ignores unknown
 * properties and leaves out null sections when writing.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "ReportConfig", description = "Configuration for reporting thresholds and treatment of attributes for User, Group and Memberships")
public class ReportConfigTO {

   private UserDiffConfigTO userDiffConfig;

   private GroupDiffConfigTO groupDiffConfig;

   private MembershipDiffConfigTO membershipDiffConfig;

   /**
    * Valid descends into UserDiffConfigTO, including the thresholds it inherits and its own
    * optional device threshold.
    */
   @Schema(description = "Reporting diff configuration for Users")
   @Valid
   @NotNull(message = "user.migration.config.required")
   public UserDiffConfigTO getUserDiffConfig() {
      return userDiffConfig;
   }

   public void setUserDiffConfig(UserDiffConfigTO userDiffConfig) {
      this.userDiffConfig = userDiffConfig;
   }

   @Schema(description = "Reporting diff configuration for Groups")
   @Valid
   @NotNull(message = "group.migration.config.required")
   public GroupDiffConfigTO getGroupDiffConfig() {
      return groupDiffConfig;
   }

   public void setGroupDiffConfig(GroupDiffConfigTO groupDiffConfig) {
      this.groupDiffConfig = groupDiffConfig;
   }

   @Schema(description = "Reporting diff configuration for Memberships")
   @Valid
   @NotNull(message = "membership.migration.config.required")
   public MembershipDiffConfigTO getMembershipDiffConfig() {
      return membershipDiffConfig;
   }

   public void setMembershipDiffConfig(MembershipDiffConfigTO membershipDiffConfig) {
      this.membershipDiffConfig = membershipDiffConfig;
   }

   /**
    * The parameter names differ from the field names, but each with-method still only assigns its
    * field and returns the same instance.
    */
   public ReportConfigTO withUserDiffConfig(UserDiffConfigTO userConfig) {
      this.userDiffConfig = userConfig;
      return this;
   }

   public ReportConfigTO withGroupDiffConfig(GroupDiffConfigTO groupConfig) {
      this.groupDiffConfig = groupConfig;
      return this;
   }
   public ReportConfigTO withMembershipDiffConfig(MembershipDiffConfigTO membershipConfig) {
      this.membershipDiffConfig = membershipConfig;
      return this;
   }
}
