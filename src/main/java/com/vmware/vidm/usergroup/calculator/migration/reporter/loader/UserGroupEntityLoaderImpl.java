/*
 * Loads users, groups and memberships from the database for the migration reporter. Lookup loads
 * remove blank values and pass the rest to the user or group store. New-entity loads work in two
 * steps: first a page of internal ids is read from the provisioning-state store for resources of
 * the given type that have no resource id in the target. Then the matching entities are fetched by
 * those ids and wrapped in a slice. Membership loads go straight to the provisioning-state store.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.WindowProcessable;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.stereotype.Component;

@Component
public class UserGroupEntityLoaderImpl implements UserGroupEntityLoader {

  private final GroupDataService groupDataService;
  private final UserDataService userDataService;
  /**
   * Supplies the internal-id pages for new users and groups and the membership pages. The two
   * entity stores only turn ids into entities.
   */
  private final ProvisioningStateDataService provisioningStateDataService;

  @Autowired
  public UserGroupEntityLoaderImpl(GroupDataService groupDataService,
                                   UserDataService userDataService,
                                   ProvisioningStateDataService provisioningStateDataService) {
    this.groupDataService = groupDataService;
    this.userDataService = userDataService;
    this.provisioningStateDataService = provisioningStateDataService;
  }

  @Override
  public CompletableFuture<Map<String, Group>> loadGroupsByLookupAttributeValues(
    final String tenantId,
    final AttributeDefinition lookupAttributeDefinition,
    final Set<String> lookupAttributeValues) {
    // StringUtils.isNotBlank drops null, empty and whitespace-only values, and collecting into a
    // set removes duplicates; for example, "a", " ", "a" leads to a query for "a" alone.
    return groupDataService.findGroupsToProcessByAttributeDefinition(tenantId, lookupAttributeDefinition,
      lookupAttributeValues.stream().filter(StringUtils::isNotBlank)
        .collect(Collectors.toSet()));
  }

  @Override
  public CompletableFuture<Slice<Group>> loadNewGroups(final String tenantId,
                                                       final Integer provisioningConfigId,
                                                       final Integer pageNumber,
                                                       final Integer size) {
    // PageRequest.of rejects a negative page or a size below one, and a null Integer fails when
    // unboxed. Either failure is thrown from this method before any store call, not returned as a
    // failed future.
    return provisioningStateDataService.findResourceInternalIdForResourcesWithoutResourceIdInTarget(tenantId, provisioningConfigId,
      ProvisioningResourceType.GROUP, PageRequest.of(pageNumber, size))
      .thenCompose(groupInternalIdPage -> createSliceOfEntities(groupDataService, tenantId, groupInternalIdPage));
  }

  @Override
  public CompletableFuture<Slice<User>> loadNewUsers(final String tenantId,
                                                     final Integer provisioningConfigId,
                                                     final Integer pageNumber,
                                                     final Integer size) {
    // Same two-step load as for groups, using the USER resource type and the user store.
    return provisioningStateDataService.findResourceInternalIdForResourcesWithoutResourceIdInTarget(tenantId, provisioningConfigId,
      ProvisioningResourceType.USER, PageRequest.of(pageNumber, size))
      .thenCompose(userInternalIdPage -> createSliceOfEntities(userDataService, tenantId, userInternalIdPage));
  }

  @Override
  public CompletableFuture<Map<String, User>> loadUsersByLookupAttributeValues(final String tenantId,
                                                                               final AttributeDefinition lookupAttributeDefinition,
                                                                               final Set<String> lookupAttributeValues) {
    // The same blank and duplicate filtering as the group lookup is applied before the user store
    // is queried.
    return userDataService.findUsersToProcessByAttributeDefinition(tenantId, lookupAttributeDefinition,
      lookupAttributeValues.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
  }

  @Override
  public CompletableFuture<Page<UGMembershipProvisioningHolder>> loadMembershipsForNewUsers(final String tenantId,
                                                                                            final Integer provisioningConfigId,
                                                                                            final Integer pageNumber,
                                                                                            final Integer size) {
    // pageNumber and size are passed on as a PageRequest, and the Page is returned as the store
    // builds it.
    return provisioningStateDataService.findMembershipsForNewUsersAndExistingGroups(tenantId, provisioningConfigId, PageRequest.of(pageNumber, size));
  }

  /**
   * Generic over WindowProcessable, so one routine resolves either user ids or group ids into
   * entities.
   */
  private <T> CompletableFuture<Slice<T>> createSliceOfEntities(final WindowProcessable<T> windowProcessable,
                                                                final String tenantId,
                                                                final Page<Long> internalIdPage) {
    // Page.empty() serves as the empty slice, and no entity query is made.
    if (internalIdPage.isEmpty()) {
      return CompletableFuture.completedFuture(Page.empty());
    }

    // Ids are sent as a set, so their page order is not kept. The slice's pageable has page number
    // zero, not the requested page, and a size equal to the number of entities found, so callers
    // must track page numbers themselves. It is unpaged when no entities are found, because a size
    // of zero is not allowed. hasNext comes from the id page; for example, a page size of 100 with
    // 100 ids and 98 entities found gives a 98-entry slice whose hasNext tells whether more ids
    // follow.
    return windowProcessable.findEntitiesToProcessByInternalIds(tenantId, internalIdPage.stream().collect(Collectors.toSet()))
      .thenApply(entities -> new SliceImpl<>(entities, entities.isEmpty() ? Pageable.unpaged() : Pageable.ofSize(entities.size()),
        internalIdPage.hasNext()));
  }
}
