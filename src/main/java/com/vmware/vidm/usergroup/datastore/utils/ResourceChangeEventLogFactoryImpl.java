/*
 * Builds change-event log records for users, groups, directories, memberships and attribute
 * aliases, each as a new ResourceChangeEventLogDb filled through its with* chain and returned;
 * nothing here stores them. The event date is the supplied creation time when present, otherwise
 * RepositoryUtil's current time. As a Spring component, it is injected wherever the factory
 * interface is needed.
 */
package com.vmware.vidm.usergroup.datastore.utils;

import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ResourceChangeEventLogFactoryImpl implements ResourceChangeEventLogFactory {

    /**
     * The Optional argument must itself be non-null because orElseGet is called on it;
     * getCurrentDateTime runs only when the Optional is empty.
     */
    @Override
    public ResourceChangeEventLog create(
        User user,
        boolean parentDeleted,
        boolean deleted,
        Optional<LocalDateTime> optionalResourceCreatedDateTime
    ) {
        // User events key on getInternalId, while group and directory events use
        // getResourceInternalId.
        return new ResourceChangeEventLogDb()
            .withResourceType(ProvisioningResourceType.USER)
            .withResourceInternalId(user.getInternalId())
            .withDeleted(deleted)
            .withTenantId(user.getTenantId())
            .withParentDeleted(parentDeleted)
            .withEventDate(optionalResourceCreatedDateTime.orElseGet(RepositoryUtil::getCurrentDateTime));
    }

    @Override
    public ResourceChangeEventLogDb create(
        Group group,
        boolean parentDeleted,
        boolean deleted,
        Optional<LocalDateTime> optionalResourceCreatedDateTime
    ) {
        // The builder chain returns a wider type, so the cast is needed to return the Db class.
        return (ResourceChangeEventLogDb) new ResourceChangeEventLogDb()
            .withResourceType(ProvisioningResourceType.GROUP)
            .withResourceInternalId(group.getResourceInternalId())
            .withDeleted(deleted)
            .withTenantId(group.getTenantId())
            .withParentDeleted(parentDeleted)
            .withEventDate(optionalResourceCreatedDateTime.orElseGet(RepositoryUtil::getCurrentDateTime));
    }

    /**
     * Directory events carry the same fields as group events, set in a different order in the
     * chain.
     */
    @Override
    public ResourceChangeEventLogDb create(
        Directory directory,
        boolean parentDeleted,
        boolean deleted,
        Optional<LocalDateTime> optionalResourceCreatedDateTime
    ) {
        return (ResourceChangeEventLogDb) new ResourceChangeEventLogDb()
            .withResourceType(ProvisioningResourceType.DIRECTORY)
            .withResourceInternalId(directory.getResourceInternalId())
            .withTenantId(directory.getTenantId())
            .withEventDate(optionalResourceCreatedDateTime.orElseGet(RepositoryUtil::getCurrentDateTime))
            .withDeleted(deleted)
            .withParentDeleted(parentDeleted);
    }

    /**
     * The tenant id and membership id are passed in directly rather than read from an entity, so a
     * null id is stored as given.
     */
    @Override
    public ResourceChangeEventLogDb createForMembershipResource(String tenantId, Long membershipInternalId, boolean parentDeleted, boolean deleted) {
        // Membership events are always stamped with the current time and take no creation-time
        // override.
        return (ResourceChangeEventLogDb) new ResourceChangeEventLogDb()
        .withResourceType(ProvisioningResourceType.MEMBERSHIP)
        .withResourceInternalId(membershipInternalId)
        .withTenantId(tenantId)
        .withDeleted(deleted)
        .withParentDeleted(parentDeleted)
        .withEventDate(RepositoryUtil.getCurrentDateTime());
    }

    /**
     * Emits one ATTRIBUTE_ALIAS record per id, in input order, with parentDeleted always false and
     * the same deleted flag for every record. An empty list yields an empty result, duplicate ids
     * yield duplicate records, and a null list throws NullPointerException.
     */
    @Override
    public List<ResourceChangeEventLog> attributeDefinitionEvent(String tenantId, List<Long> resourceInternalIds, boolean isResourceDeleted) {
        List<ResourceChangeEventLog> resourceChangeEventLogDbList = new ArrayList<>();
        for (Long attributeAliasDbInternalId : resourceInternalIds) {
            // getCurrentDateTime is called once per record, so for a list of three ids the three
            // event dates can differ.
            ResourceChangeEventLog resourceChangeEventLogDb = new ResourceChangeEventLogDb()
                .withResourceType(ProvisioningResourceType.ATTRIBUTE_ALIAS)
                .withResourceInternalId(attributeAliasDbInternalId)
                .withTenantId(tenantId)
                .withDeleted(isResourceDeleted)
                .withParentDeleted(false)
                .withEventDate(RepositoryUtil.getCurrentDateTime());
            resourceChangeEventLogDbList.add(resourceChangeEventLogDb);
        }
        return resourceChangeEventLogDbList;
    }
}
