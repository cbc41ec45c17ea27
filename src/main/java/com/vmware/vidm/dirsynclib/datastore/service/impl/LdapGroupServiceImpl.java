/*
 * Reads group entries from the directory with a cap on how many are requested: either all groups
 * under a DN, or only those whose cn matches a name pattern. Both public methods clone the
 * configuration first and pass only the clone on. They then build a request from the inherited
 * request transformer, set the threshold as the result limit, run it on the query manager for that
 * configuration and map the records with the group response transformer. The bean is registered as
 * adGroupService, the name the group service factory returns for configurations that are not
 * OpenLdap.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapGroupRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapGroupResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapSearchFilterUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "adGroupService")
public class LdapGroupServiceImpl extends LdapObjectService<LdapGroup> implements LdapGroupService {
  private static final Logger logger = LoggerFactory.getLogger(LdapGroupServiceImpl.class);

  public LdapGroupServiceImpl() {
    super(new LdapGroupRequestTransformer(), new LdapGroupResponseTransformer());
  }

  /**
   * Query with Threshold Limit
   *
   * @param searchDN
   * @param threshold
   * @param directoryConfiguration
   * @return list of groups, limited by the threshold
   * @throws DirectoryConnectionException Throws the exception if connection cannot be established
   * @throws QueryException   Throws the exception if pagination or query fails
   * @throws AuthenticationException Throws the exception if authentication fails
   */
  @Override
  public List<LdapGroup> getGroups(@javax.annotation.Nonnull String searchDN, int threshold, @javax.annotation.Nonnull
      DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException,
      QueryException, AuthenticationException {
    // Both casts require an AbstractLdapConfiguration and throw ClassCastException otherwise; the
    // query path sees only the clone, never the caller's object.
    final AbstractLdapConfiguration clonedAbstractLdapConfiguration =
        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
    // Search depth 2 is fixed here, and the filter is the request transformer's default group
    // filter for this configuration.
    return getGroupsWithThresholdLimit(searchDN, 2, threshold, clonedAbstractLdapConfiguration);
  }

  /**
   * This method retrieves the LDAP Group Objects matching the name pattern under the search DN,
   * limited by the threshold.
   *
   * @param searchDN
   * @param groupNamePattern
   * @param threshold
   * @param directoryConfiguration
   * @return List of LDAP Groups
   * @throws DirectoryConnectionException Throws the exception if connection cannot be established
   * @throws QueryException   Throws the exception if pagination or query fails
   * @throws AuthenticationException Throws the exception if authentication fails
   */
  @Override
  public List<LdapGroup> getGroupsByName(@javax.annotation.Nonnull String searchDN, String groupNamePattern,
                                         int threshold, @javax.annotation.Nonnull DirectoryConfiguration
                                             directoryConfiguration)
      throws DirectoryConnectionException, QueryException, AuthenticationException {
    final AbstractLdapConfiguration clonedAbstractLdapConfiguration =
        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
    return getLdapObjects(searchDN, 2, threshold, clonedAbstractLdapConfiguration, groupNamePattern);
  }

  /**
   * This private method has a different parameter list from the inherited getLdapObjects(String,
   * int, DirectoryConfiguration), so it overloads rather than overrides it; it narrows the
   * transformer's base filter by matching groupNamePattern against cn.
   */
  private List<LdapGroup> getLdapObjects(@javax.annotation.Nonnull String targetDN, int searchDepth, int threshold,
                                         @javax.annotation.Nonnull DirectoryConfiguration ldapDirectoryConfiguration,
                                         String groupNamePattern)
      throws DirectoryConnectionException, AuthenticationException, QueryException {
    // LdapSearchFilterUtils.buildSearchFilter decides how the pattern is combined with the base
    // filter and what a null pattern yields.
    String searchFilter = LdapSearchFilterUtils.buildSearchFilter(getRequestTransformer().searchFilter(
        ldapDirectoryConfiguration), groupNamePattern, "cn");

    logger.debug("Search filter for groups query {} and targetDN {}", searchFilter, targetDN);
    return getGroupsWithThresholdLimitAndFilter(targetDN, searchDepth, threshold, ldapDirectoryConfiguration,
        searchFilter);
  }

  private List<LdapGroup> getGroupsWithThresholdLimitAndFilter(@javax.annotation.Nonnull String targetDN, int searchDepth,
                                                               int threshold,
                                                               @javax.annotation.Nonnull DirectoryConfiguration ldapDirectoryConfiguration,
                                                               String searchFilter)
      throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
    // Attributes come from the request transformer for this configuration, while the filter built
    // by the caller is used as given.
    LdapQueryRequest ldapQueryRequest = getLdapQueryRequest(targetDN, searchDepth, ldapDirectoryConfiguration,
        searchFilter);

    // keep the default page size and apply the threshold as the result limit
    ldapQueryRequest = ldapQueryRequest.withCustomPaging(ldapQueryRequest.getPageSize(), threshold);
    // withCustomPaging's result replaced the local request above, so the query runs with the
    // threshold limit; records are then mapped on a parallel stream, so the group response
    // transformer may be called from several threads at once, and toList keeps the encounter
    // order.
    LdapQueryResponse ldapQueryResponse = getLdapQueryResponse(ldapDirectoryConfiguration, ldapQueryRequest);
    return ldapQueryResponse.getRecords().parallelStream().map(record -> getResponseTransformer().transformTo(record
        , ldapDirectoryConfiguration)).collect(Collectors.toList());
  }

  private LdapQueryResponse getLdapQueryResponse(@javax.annotation.Nonnull DirectoryConfiguration ldapDirectoryConfiguration,
                                                 LdapQueryRequest ldapQueryRequest)
      throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
    // The factory is asked for the query manager matching this configuration on every call, and
    // the request is run on it.
    return getQueryManagerFactory().queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);
  }

  private LdapQueryRequest getLdapQueryRequest(@javax.annotation.Nonnull String targetDN, int searchDepth,
                                               @javax.annotation.Nonnull DirectoryConfiguration ldapDirectoryConfiguration,
                                               String searchFilter) {
    return new LdapQueryRequest(targetDN, getRequestTransformer().requiredAttributesWithPaginationOption(
        ldapDirectoryConfiguration), searchFilter, searchDepth, ldapDirectoryConfiguration);
  }

  private List<LdapGroup> getGroupsWithThresholdLimit(@javax.annotation.Nonnull String targetDN, int searchDepth,
                                                      int threshold,
                                                      @javax.annotation.Nonnull DirectoryConfiguration ldapDirectoryConfiguration)
      throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
    // Same steps as getGroupsWithThresholdLimitAndFilter, but the filter is the transformer's
    // default group filter, derived from the configuration alone.
    LdapQueryRequest ldapQueryRequest = getLdapQueryRequest(targetDN, searchDepth, ldapDirectoryConfiguration,
        getRequestTransformer().searchFilter(ldapDirectoryConfiguration));
    // keep the default page size and apply the threshold as the result limit
    ldapQueryRequest = ldapQueryRequest.withCustomPaging(ldapQueryRequest.getPageSize(), threshold);
    LdapQueryResponse ldapQueryResponse = getLdapQueryResponse(ldapDirectoryConfiguration, ldapQueryRequest);
    return ldapQueryResponse.getRecords().parallelStream().map(record -> getResponseTransformer().transformTo(record
        , ldapDirectoryConfiguration)).collect(Collectors.toList());
  }
}
