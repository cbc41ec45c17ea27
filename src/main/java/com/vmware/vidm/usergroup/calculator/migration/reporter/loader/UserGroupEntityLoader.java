/*
 * Declares asynchronous database reads used to build a migration report. These cover entities
 * matched by lookup attribute values, pages of users and groups that have no id in the
 * provisioning target yet, and pages of memberships of such new users in existing groups.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Slice;

/**
 * Interface encapsulates all the operations related to users,groups and memberships loading from DB
 */
public interface UserGroupEntityLoader {

  /**
   * In the implementation, blank lookup values are dropped before the query runs.
   */
  CompletableFuture<Map<String, Group>> loadGroupsByLookupAttributeValues(final String tenantId,
                                                                          final AttributeDefinition lookupAttributeDefinition,
                                                                          final Set<String> lookupAttributeValues);

  /**
   * pageNumber and size go into a Spring PageRequest, so pageNumber counts from zero and size must
   * be at least one. The returned slice reports whether more ids remain after this page.
   */
  CompletableFuture<Slice<Group>> loadNewGroups(final String tenantId,
                                                final Integer provisioningConfigId,
                                                final Integer pageNumber,
                                                final Integer size);

  /**
   * Same paging rules as loadNewGroups, applied to users that have no id in the target yet.
   */
  CompletableFuture<Slice<User>> loadNewUsers(final String tenantId,
                                              final Integer provisioningConfigId,
                                              final Integer pageNumber,
                                              final Integer size);

  CompletableFuture<Map<String, User>> loadUsersByLookupAttributeValues(final String tenantId,
                                                                        final AttributeDefinition lookupAttributeDefinition,
                                                                        final Set<String> lookupAttributeValues);

  /**
   * Unlike the entity loads, this returns a full Page straight from the provisioning-state store.
   */
  CompletableFuture<Page<UGMembershipProvisioningHolder>> loadMembershipsForNewUsers(final String tenantId,
                                                                                     final Integer provisioningConfigId,
                                                                                     final Integer pageNumber,
                                                                                     final Integer size);
}
