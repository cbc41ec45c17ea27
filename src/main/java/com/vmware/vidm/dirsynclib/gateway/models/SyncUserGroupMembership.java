/*
 * Records a user's membership in a group, each side given by external id and name, with an
 * optional Boolean directness flag written as JSON property direct. Only getters are exposed, and
 * null fields are left out of JSON.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncUserGroupMembership implements SyncableEntity {

  private String userExternalId;
  private String groupExternalId;
  private String userName;
  private String groupName;
  @JsonProperty("direct")
  private Boolean isDirect;
  
  @SuppressWarnings("unused")
  private SyncUserGroupMembership() {}

  public SyncUserGroupMembership(String userExternalId, String userName, String groupExternalId, String groupName) {
    this.userExternalId = userExternalId;
    this.userName = userName;
    this.groupExternalId = groupExternalId;
    this.groupName = groupName;
  }
  /**
   * Chains to the four-argument constructor, then sets the flag; the four-argument form leaves it
   * null.
   */
  public SyncUserGroupMembership(String userExternalId, String userName, String groupExternalId, String groupName, Boolean isDirect) {
    this(userExternalId, userName, groupExternalId, groupName);
    this.isDirect = isDirect;
  }
  public String getGroupExternalId() {
    return groupExternalId;
  }

  /**
   * @return the userExternalId
   */
  public String getUserExternalId() {
    return userExternalId;
  }

  public String getUserName() {
    return userName;
  }

  public String getGroupName() {
    return groupName;
  }

  public Boolean getDirect() {
    return isDirect;
	}

  @Override
  @JsonIgnore
	public String getId() {
		// Group id comes first: group g1 and user u1 give SyncUserGroupMembershipg1-u1.
		return this.getClass().getSimpleName()+groupExternalId+ '-' + userExternalId;
	}
  
  @JsonIgnore
  public String getMembershipDirectness() {
    // Three-state result: a null flag gives null, TRUE gives DIRECT and FALSE gives INDIRECT, and
    // JsonIgnore keeps this derived text out of JSON.
    if (getDirect() == null) {
      return null;
    }
    return Boolean.TRUE.equals(getDirect()) ? "DIRECT" : "INDIRECT";
  }
  
}
