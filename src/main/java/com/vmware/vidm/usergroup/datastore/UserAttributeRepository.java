package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserAttributeDb;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Every method runs in the type-level transaction. The deleteBy methods are derived queries.
 * updateUsersAttributeByUserIdIn is a single JPQL bulk UPDATE that bypasses the persistence
 * context, so UserAttributeDb instances already loaded in the same transaction keep their old
 * value. It only changes existing rows: users with no attribute row for that definition get none
 * created.
 */
@Repository
@Transactional
public interface UserAttributeRepository extends JpaRepository<UserAttributeDb, Long> {
    /**
     * Get the User Attribute from userId
     *
     * @param userId user internal id for which we want the list of attributes
     * @return List<UserAttributeDb>
     */
    List<UserAttributeDb> findByUserId(Long userId);

    /**
     * Get the User Attributes of the given users for one attribute definition
     *
     * @param userIds user internal ids
     * @param uadId   user attribute definition id to identify attribute type
     * @return List<UserAttributeDb>
     */
    List<UserAttributeDb> findByUserIdInAndUadId(Set<Long> userIds, Integer uadId);

    /**
     * deletes user attribution associated with user passed as a parameter
     *
     * @param userId Long attribute
     */
    void deleteByUserId(Long userId);

    /**
     * deletes a list of user attributes
     *
     * @param attributes internal ids of the attributes to delete
     */
    void deleteByInternalIdIn(List<Long> attributes);

    /**
     * deletes user attributes based on list of user attribute definition ids
     *
     * @param uads the list of uad ids for that type of attribute
     */
    void deleteByUadIdIn(List<Integer> uads);

    /**
     * deletes user attributes based on list of user ids
     *
     * @param userIds the list of user ids whose attributes will be deleted
     */
    void deleteByUserIdIn(List<Long> userIds);

    /**
     * update the value of one attribute based on list of user ids
     *
     * @param userIds the list of user ids of users who will be updated
     * @param userAttributeDefinitionId the attribute definition id of the attribute to update
     * @param value the new attribute value
     * @return int, the number of attributes that were updated
     */
    @Modifying
    @Transactional
    @Query("UPDATE UserAttributeDb ua SET ua.value = :value WHERE ua.userId IN :userIds AND ua.uadId = :userAttributeDefinitionId")
    int updateUsersAttributeByUserIdIn(List<Long> userIds, Integer userAttributeDefinitionId, String value);
}
