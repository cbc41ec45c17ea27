/*
 * Repository for group attribute rows keyed by a Long internal id. It reads a group's attributes
 * and deletes them by group, by several groups, or by internal ids, inside a transaction declared
 * on the interface.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupAttributeDb;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface GroupAttributeRepository extends JpaRepository<GroupAttributeDb, Long> {

	/**
	 * The stored attribute rows of one group, read from the writer.
	 */
	List<GroupAttributeDb> findByGroupId(Long groupId);

	/**
	 * A derived delete loads the matching entities and removes them one by one, so entity
	 * lifecycle handling applies.
	 */
	void deleteByGroupId(Long localGroupId);

	/**
	 * An empty list matches no rows.
	 */
	void deleteByInternalIdIn(List<Long> internalIds);

	/**
	 * A bulk JPQL delete that skips entity loading. clearAutomatically empties the persistence
	 * context afterwards, so deleted attributes are not served from it.
	 */
	@Modifying(clearAutomatically = true)
	@Transactional
	@Query(value = "delete from GroupAttributeDb ga where ga.groupId in :groupIds")
	void deleteByGroupIdIn(@Param("groupIds") List<Long> groupIds);

}
