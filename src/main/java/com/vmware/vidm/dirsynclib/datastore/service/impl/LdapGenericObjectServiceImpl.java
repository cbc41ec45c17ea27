/*
 * Shared base that turns a DynamicSearchObjectData into an LDAP query and turns the query's
 * records into model objects. The request transformer supplies the attribute list and filter from
 * the configuration and the search data. The query manager factory picks a query manager for the
 * configuration, and the response transformer maps each record. The factory is field-injected by
 * Spring, so the query methods need a bean built by the container; on an instance created with new
 * the field stays null. Subclasses supply both transformers through the constructor and reuse the
 * escaping and attribute-merging helpers.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.AdSpecialCharacterFilter;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.QueryManagerFactory;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.ResponseTransformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class LdapGenericObjectServiceImpl<T extends LdapObject> {
  /**
   * Both transformers are fixed at construction and shared by every call, including the parallel
   * mapping of records.
   */
  private final ResponseTransformer<T> responseTransformer;
  private final DynamicRequestTransformer<LdapObject> dynamicRequestTransformer;

  @Autowired
  private QueryManagerFactory queryManagerFactory;

  public LdapGenericObjectServiceImpl(
      DynamicRequestTransformer<LdapObject> dynamicRequestTransformer,
      ResponseTransformer<T> responseTransformer) {
    this.responseTransformer = responseTransformer;
    this.dynamicRequestTransformer = dynamicRequestTransformer;
  }

  /**
   * get ldap objects on target dn
   *
   * @param targetDN
   * @param searchDepth
   * @param ldapDirectoryConfiguration
   * @param dynamicSearchObjectData
   * @return list of Ldap Objects
   * @throws DirectoryConnectionException
   * @throws AuthenticationException
   * @throws QueryException
   */
  public List<LdapObject> getLdapObjects(@NonNull String targetDN, int searchDepth,
                                       @NonNull DirectoryConfiguration ldapDirectoryConfiguration,
                                       DynamicSearchObjectData dynamicSearchObjectData)
      throws DirectoryConnectionException, AuthenticationException, QueryException {
    // The attribute list with its pagination option and the filter are both derived from the same
    // configuration and search data; the search depth and the configuration itself go into the
    // request unchanged.
    LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(targetDN,
        dynamicRequestTransformer.requiredAttributesWithPaginationOption(
            ldapDirectoryConfiguration, dynamicSearchObjectData),
        dynamicRequestTransformer.searchFilter(ldapDirectoryConfiguration, dynamicSearchObjectData),
        searchDepth, ldapDirectoryConfiguration);
    LdapQueryResponse ldapQueryResponse = queryManagerFactory
        .queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);
    // Records are transformed on a parallel stream, so transformTo may run on several threads at
    // once within one call; collecting with toList keeps the encounter order of getRecords.
    return ldapQueryResponse.getRecords()
        .parallelStream().map(record -> responseTransformer.transformTo(record, ldapDirectoryConfiguration))
        .collect(Collectors.toList());
  }

  /**
   * Get paged ldap objects and ldap context controls
   *
   * @param targetDN
   * @param searchDepth
   * @param ldapDirectoryConfiguration
   * @param dynamicSearchObjectData
   * @param ldapContextControls
   * @return pair of the ldap objects and the ldap context controls
   * @throws DirectoryConnectionException
   * @throws AuthenticationException
   * @throws QueryException
   */
  public Pair<List<LdapObject>, LdapContextControls> getPagedLdapObjects(@NonNull String targetDN, int searchDepth,
                                                                         @NonNull DirectoryConfiguration ldapDirectoryConfiguration,
                                                                         DynamicSearchObjectData dynamicSearchObjectData,
                                                                         LdapContextControls ldapContextControls)
      throws DirectoryConnectionException, AuthenticationException, QueryException {
    LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(targetDN,
        dynamicRequestTransformer.requiredAttributesWithPaginationOption(ldapDirectoryConfiguration,
            dynamicSearchObjectData), dynamicRequestTransformer.searchFilter(ldapDirectoryConfiguration,
        dynamicSearchObjectData), searchDepth, ldapDirectoryConfiguration);
    // This differs from getLdapObjects only in calling pagedQuery with the caller's controls; the
    // right side of the returned pair is passed back as is next to the transformed records.
    Pair<LdapQueryResponse, LdapContextControls> ldapQueryResponsePair = queryManagerFactory
        .queryManager(ldapDirectoryConfiguration).pagedQuery(ldapQueryRequest, ldapContextControls);
    return Pair.of(ldapQueryResponsePair.getLeft().getRecords().parallelStream()
        .map(record -> responseTransformer.transformTo(record, ldapDirectoryConfiguration))
        .collect(Collectors.toList()), ldapQueryResponsePair.getRight());
  }

  protected List<String> getAllRequiredAttributes(DirectoryConfiguration directoryConfiguration, List<String>
      requiredAttributes) {
    // Merging through a HashSet removes duplicates but drops order: required [mail, sn] plus
    // configured user attributes [mail, title] gives mail, sn and title in no fixed order. The
    // caller's list is only read, so an unmodifiable list works. The cast throws
    // ClassCastException for configurations not extending AbstractLdapConfiguration, and addAll
    // throws NullPointerException if getUserAttributes returns null.
    Set<String> allRequiredAttributesForUsersAndGroups = new HashSet<>(requiredAttributes);
    AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
    allRequiredAttributesForUsersAndGroups.addAll(abstractLdapConfiguration.getUserAttributes());
    return new ArrayList<>(allRequiredAttributesForUsersAndGroups);
  }

  public String escapedFilterDNSpecialChars(String searchDN) {
    // A new AdSpecialCharacterFilter is created on each call, so the method keeps no state and can
    // be used inside stream lambdas.
    return new AdSpecialCharacterFilter().escapeForFilterDn(searchDN);
  }

  public DynamicRequestTransformer<LdapObject> getDynamicRequestTransformer() {
    return dynamicRequestTransformer;
  }
}
