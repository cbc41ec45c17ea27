/*
 * Reads user attribute values by user id, and maps attribute values back to the users that hold
 * them.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserAttributeDb;

import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface UserAttributeReadOnlyRepository extends ReadOnlyRepository<UserAttributeDb, Long> {
    List<UserAttributeDb> findByUserId(Long userId);

    List<UserAttributeDb> findByUserIdIn(List<Long> userIds);

    /**
     * Matches rows with the given uadId whose value is in the set, returning only each hit's user
     * id and value through the projection below.
     */
    List<UserIdAndValueProjection> findAllByUadIdAndValueIn(int uadId, final Set<String> values);

    interface UserIdAndValueProjection {
        Long getUserId();
        String getValue();
    }
}
