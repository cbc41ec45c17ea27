/*
 * Contract for group writes beyond derived queries: persisting a group with its attributes and
 * member changes, deleting one or many groups with optional removal of memberships and attributes,
 * and applying membership additions and removals.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupAttributeDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;

import java.util.List;
import java.util.Set;

public interface GroupCustomRepository {

	GroupDb persist(GroupDb groupDb,
			List<Long> membersIdsToFetch,
			List<GroupAttributeDb> groupAttributeDbs,
			Set<Long> membersToAdd,
			Set<Long> membersToRemove);

	void delete(GroupDb groupId, boolean deleteMemberships, boolean deleteAttributes);

	void deleteGroups(List<GroupDb> groupIds, String tenantId, boolean deleteMemberships, boolean deleteAttributes);

	void persistMemberships(String tenantId, Long groupId, Set<Long> usersToAdd, Set<Long> usersToRemove);

}
