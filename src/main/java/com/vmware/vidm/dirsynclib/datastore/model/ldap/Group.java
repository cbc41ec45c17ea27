/*
 * Canonical group: the attributes and external id from CanonicalObject, plus the external ids of
 * its members (each tagged with a directness string) and of its parent groups. Both collections
 * are sorted by id, are changed only through the add and remove methods, and are handed out as
 * copies. Named values are read from the attribute map by enum key. equals and hashCode leave out
 * members and parents, so two groups with the same attributes and external id are equal whatever
 * their membership.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Group extends CanonicalObject {
	public static final String TYPE = "GROUP";

	public static final String DIRECT_MEMBERSHIP_RELATION = "DIRECT";
	public static final String INDIRECT_MEMBERSHIP_RELATION = "INDIRECT";

	/**
	 * Keyed by member external id. Adding an id that is already present replaces its directness
	 * value.
	 */
	private final SortedMap<String, String> memberExternalIds = new TreeMap<>();
	private final SortedSet<String> parentExternalIds = new TreeSet<>();

	private static String[] excludedFields = new String[] { "memberExternalIds", "parentExternalIds" };

	public Group() {
	}

	public Group(CanonicalObject o) {
		super(o);
	}

	public void addMemberExternalId(@NonNull String externalId, String directness) {
		memberExternalIds.put(externalId, directness);
	}

	public void removeMemberExternaId(String externalId) {
		memberExternalIds.remove(externalId);
	}

	/**
	 * Returns a fresh copy, so changes made by the caller do not reach the group.
	 */
	public SortedMap<String, String> getMemberExternalIds() {
		return new TreeMap<>(memberExternalIds);
	}

	public void addParentExternalId(@NonNull String externalId) {
		parentExternalIds.add(externalId);
	}

	public void removeParentExternalId(String externalId) {
		parentExternalIds.remove(externalId);
	}

	public SortedSet<String> getParentExternalIds() {
		return new TreeSet<>(parentExternalIds);
	}

	@Override
	public final String getType() {
		return TYPE;
	}

	/**
	 *
	 * @return Group distinguishedName attribute if defined, null otherwise.
	 */
	public String getDistinguishedName() {
		return getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name());
	}

	public String getCanonicalName() {
		return getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name());
	}

	/**
	 *
	 * @return primary group token attribute of this ldap group. Null, if not defined.
	 */

	public String getPrimaryGroupToken() {
		return getOneAttributeValue(DefaultFields.primaryGroupToken.name());
	}

	public String getGroupName() {
		return getOneAttributeValue(DefaultFields.groupName.name());
	}

	@Override
	public String toString() {
		// Prints, for example, "Admins (42)". Without a groupName attribute it prints "null (42)".
		return getGroupName() + " (" + getExternalId() + ")";
	}
	
	@Override
	public boolean equals(Object obj) {
		return  EqualsBuilder.reflectionEquals(this, obj, excludedFields);
	}
	
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, excludedFields);
	}


	/**
	 * Important fields used by DirSync from group.
	 */
	public static enum DefaultFields {
		groupName, description, groupEmail, primaryGroupToken;
	}
}
