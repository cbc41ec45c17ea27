/*
 * Builds ResourceChangeEventLog values from users, groups, directories, single membership changes
 * and attribute definition changes. Unlike the data services these calls are synchronous and
 * return the log directly. Each entity overload takes two boolean flags and an optional lower
 * bound on last-modified time.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface ResourceChangeEventLogFactory {

    ResourceChangeEventLog create(User user, boolean isStoreUserDetails, boolean isStoreAttributes, Optional<LocalDateTime> lastModifiedAtLowerBound);

    ResourceChangeEventLog create(Group group, boolean isStoreUserDetails, boolean isStoreAttributes, Optional<LocalDateTime> lastModifiedAtLowerBound);

    /**
     * For directories the first flag is isDelete, whereas the user and group overloads put
     * isStoreUserDetails in that position.
     */
    ResourceChangeEventLog create(Directory directory, boolean isDelete, boolean isStoreAttributes, Optional<LocalDateTime> lastModifiedAtLowerBound);

    /**
     * Takes a tenant and a single Long id instead of an entity, with isUser and isDelete flags.
     */
    ResourceChangeEventLog createForMembershipResource(
        String tenantId, Long usedId, boolean isUser, boolean isDelete
    );

    /**
     * Takes several directory internal ids at once and returns a list of logs rather than a single
     * one.
     */
    List<ResourceChangeEventLog> attributeDefinitionEvent(String tenant, List<Long> directoryInternalIds, boolean isDelete);
}
