/*
 * Declares paged, asynchronous reads of users and groups from a provisioning target. Each call is
 * addressed through the given adapter client and the target settings of the provisioning config,
 * starts at startIndex and asks for at most pageSize entries. Each call returns a future of the
 * matching SCIM list response.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.UserListResponse;

import java.util.concurrent.CompletableFuture;

public interface DownstreamEntityFetcher {

  CompletableFuture<UserListResponse> fetchUsers(final AdapterClient adapterClient,
                                                 final ProvisioningConfig provisioningConfig,
                                                 final long startIndex, final int pageSize);

  CompletableFuture<GroupListResponse> fetchGroups(final AdapterClient adapterClient,
                                                   final ProvisioningConfig provisioningConfig,
                                                   final long startIndex, final int pageSize);
}
