/*
 * Reads one page of users or groups from a provisioning target over SCIM. Each public method
 * builds a map of query parameters and sends a GET to the target base URI plus the Users or Groups
 * path, asking for SCIM JSON. Any failure of the request future is handed to the shared
 * connection-failure handler, together with the config name. The class holds only static
 * constants, so one Spring bean can serve every caller without shared mutable state.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.connection.ProvisioningConnectionUtil;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.UserListResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class DownstreamEntityFetcherImpl implements DownstreamEntityFetcher {

  private static final Logger log = LoggerFactory.getLogger(DownstreamEntityFetcherImpl.class);
  public static final String SCIM_GROUPS_PATH = "/Groups";
  public static final String SCIM_USERS_PATH = "/Users";
  /**
   * Sent as the excludedAttributes value on group reads, so the groups in each returned page come
   * without their members attribute.
   */
  public static final String EXCLUDED_ATTRIBUTE_MEMBERS = "members";
  public static final String EXCLUDED_ATTRIBUTES_QUERY_PARAM = "excludedAttributes";
  public static final String START_INDEX_QUERY_PARAM = "startIndex";
  public static final String COUNT_QUERY_PARAM = "count";
  public static final String FILTER_QUERY_PARAM = "filter";

  @Override
  public CompletableFuture<GroupListResponse> fetchGroups(final AdapterClient adapterClient,
                                                          final ProvisioningConfig provisioningConfig,
                                                          final long startIndex,
                                                          final int pageSize) {

    // Each value is a one-element list because queryParam takes a map from a name to all values of
    // that name. startIndex and pageSize are sent as given, with no range check; for example,
    // startIndex 101 and pageSize 50 become startIndex=101 and count=50.
    Map<String, List<String>> queryParams = new HashMap<>();
    queryParams.put(EXCLUDED_ATTRIBUTES_QUERY_PARAM, Collections.singletonList(EXCLUDED_ATTRIBUTE_MEMBERS));
    queryParams.put(START_INDEX_QUERY_PARAM, Collections.singletonList(String.valueOf(startIndex)));
    queryParams.put(COUNT_QUERY_PARAM, Collections.singletonList(String.valueOf(pageSize)));

    // exceptionally only sees failures of the request future. Its result type is inferred from the
    // generic handleException, so whatever that handler returns becomes the GroupListResponse of
    // the future.
    return adapterClient
      .target(provisioningConfig.getConnectionDetails().getBaseUri())
      .path(SCIM_GROUPS_PATH)
      .queryParam(queryParams)
      .request()
      .withAccept("application/scim+json")
      .get(GroupListResponse.class)
      .exceptionally(throwable -> handleException(provisioningConfig.getName(), throwable));
  }

  @Override
  public CompletableFuture<UserListResponse> fetchUsers(final AdapterClient adapterClient,
                                                        final ProvisioningConfig provisioningConfig,
                                                        final long startIndex,
                                                        final int pageSize) {

    Map<String, List<String>> queryParams = new HashMap<>();
    queryParams.put(START_INDEX_QUERY_PARAM, Collections.singletonList(String.valueOf(startIndex)));
    queryParams.put(COUNT_QUERY_PARAM, Collections.singletonList(String.valueOf(pageSize)));

    // Unlike the group read, users are limited to those whose active attribute equals true, sent
    // as the SCIM string form of the filter. If forming the filter fails, a CompletionException is
    // thrown directly from this method before any request is made, rather than returned as a
    // failed future, so callers must handle both ways of failing.
    try {
      Filter includeOnlyActiveUsers = Filter.eq("active", true);
      queryParams.put(FILTER_QUERY_PARAM, Collections.singletonList(includeOnlyActiveUsers.toString()));
    } catch (BadRequestException ex) {
      log.error("Failed to form filter to search for active users ", ex);
      throw new CompletionException(ex);
    }

    return adapterClient
      .target(provisioningConfig.getConnectionDetails().getBaseUri())
      .path(SCIM_USERS_PATH)
      .queryParam(queryParams)
      .request()
      .withAccept("application/scim+json")
      .get(UserListResponse.class)
      .exceptionally(throwable -> handleException(provisioningConfig.getName(), throwable));
  }

  /**
   * Generic so that one helper serves both the group future and the user future. Whatever the
   * shared handler returns or throws decides how the future of each read completes.
   */
  private <T> T handleException(final String provisioningConfigName, final Throwable throwable) {
    return ProvisioningConnectionUtil.handleConnectionFailure(provisioningConfigName, throwable);
  }
}
