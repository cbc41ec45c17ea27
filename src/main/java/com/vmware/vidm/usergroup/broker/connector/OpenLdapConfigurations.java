/*
 * Holds the six LDAP attribute names and the filter query that describe how users, groups and
 * memberships are found in an OpenLDAP schema. Each value has a plain getter and setter, and each
 * setter also has a with-method that calls it and returns this, so a caller can fill the object in
 * one chained expression, for example new
 * OpenLdapConfigurations().withMembershipAttribute("member").withUniquelyIdentifiableAttributeForUser("distinguishedName").
 * It does not extend AbstractMediaType and does not override equals or hashCode, so two instances
 * compare by identity only.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Unknown JSON properties are dropped on deserialization instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenLdapConfigurations {

	/**
	 * All fields start null and nothing here fills in defaults or checks them.
	 */
	private String directorySearchUserAttribute;
	private String directorySearchGroupAttribute;
	private String uniquelyIdentifiableAttributeForUser;
	private String uniquelyIdentifiableAttributeForGroup;
	private String userMembershipsFilterQuery;


	private String membershipAttribute;

	@Schema(description = "User attribute for an LDAP query", example = "uid")
	public String getDirectorySearchUserAttribute() {
		return directorySearchUserAttribute;
	}

	public void setDirectorySearchUserAttribute(String directorySearchUserAttribute) {
		this.directorySearchUserAttribute = directorySearchUserAttribute;
	}

	@Schema(description = "Group attribute for LDAP query", example = "memberOf")
	public String getDirectorySearchGroupAttribute() {
		return directorySearchGroupAttribute;
	}

	public void setDirectorySearchGroupAttribute(String directorySearchGroupAttribute) {
		this.directorySearchGroupAttribute = directorySearchGroupAttribute;
	}

	/**
	 * requiredMode REQUIRED only marks the property in the OpenAPI schema; no bean validation
	 * constraint is declared on it, so a null value passes through this class unchecked.
	 */
	@Schema(description = "Custom filter query for user memberships in the schema", example = "uid", requiredMode = Schema.RequiredMode.REQUIRED)
	public String getUserMembershipsFilterQuery() {
		return userMembershipsFilterQuery;
	}

	public void setUserMembershipsFilterQuery(String userMembershipsFilterQuery) {
		this.userMembershipsFilterQuery = userMembershipsFilterQuery;
	}

	@Schema(description = "Membership attribute for groups in the schema", example = "member", requiredMode = Schema.RequiredMode.REQUIRED)
	public String getMembershipAttribute() {
		return membershipAttribute;
	}

	public void setMembershipAttribute(String membershipAttribute) {
		this.membershipAttribute = membershipAttribute;
	}

	@Schema(description = "Distinguished name attribute for user in the schema", example = "distinguishedName", requiredMode = Schema.RequiredMode.REQUIRED)
	public String getUniquelyIdentifiableAttributeForUser() {
		return uniquelyIdentifiableAttributeForUser;
	}

	public void setUniquelyIdentifiableAttributeForUser(String uniquelyIdentifiableAttributeForUser) {
		this.uniquelyIdentifiableAttributeForUser = uniquelyIdentifiableAttributeForUser;
	}

	@Schema(description = "Distinguished name attribute for group in the schema", example = "distinguishedName", requiredMode = Schema.RequiredMode.REQUIRED)
	public String getUniquelyIdentifiableAttributeForGroup() {
		return uniquelyIdentifiableAttributeForGroup;
	}

	public void setUniquelyIdentifiableAttributeForGroup(String uniquelyIdentifiableAttributeForGroup) {
		this.uniquelyIdentifiableAttributeForGroup = uniquelyIdentifiableAttributeForGroup;
	}

	/**
	 * Goes through the setter rather than the field, so any change to setter behaviour also
	 * applies to the chained form.
	 */
	public OpenLdapConfigurations withUserMembershipsFilterQuery(String userMembershipsFilterQuery) {
		setUserMembershipsFilterQuery(userMembershipsFilterQuery);
		return this;
	}

	public OpenLdapConfigurations withMembershipAttribute(String membershipAttribute) {
		setMembershipAttribute(membershipAttribute);
		return this;
	}

	public OpenLdapConfigurations withUniquelyIdentifiableAttributeForUser(String uniquelyIdentifiableAttributeForUser) {
		setUniquelyIdentifiableAttributeForUser(uniquelyIdentifiableAttributeForUser);
		return this;
	}

	public OpenLdapConfigurations withUniquelyIdentifiableAttributeForGroup(String uniquelyIdentifiableAttributeForGroup) {
		setUniquelyIdentifiableAttributeForGroup(uniquelyIdentifiableAttributeForGroup);
		return this;
	}

	public OpenLdapConfigurations withDirectorySearchUserAttribute(String directorySearchUserAttribute) {
		setDirectorySearchUserAttribute(directorySearchUserAttribute);
		return this;
	}

	public OpenLdapConfigurations withDirectorySearchGroupAttribute(String directorySearchGroupAttribute) {
		setDirectorySearchGroupAttribute(directorySearchGroupAttribute);
		return this;
	}
}
