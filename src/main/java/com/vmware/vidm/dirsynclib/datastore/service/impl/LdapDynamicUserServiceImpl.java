/*
 * Looks up directory user entries for a set of identifiers. Each method fills a fresh
 * DynamicSearchObjectData and hands it to the inherited getLdapObjects or getPagedLdapObjects,
 * which turn it into an LDAP query and map the records back. Every method marks the category USER,
 * picks the attribute to match on, escapes each identifier for use in a filter and names the
 * attributes to fetch. Only the member-of lookup pages its results and adds the configuration's
 * own user attributes. The per-call search object is the only thing changed, so the bean keeps
 * nothing between calls beyond the transformers set at construction and the query manager factory
 * injected into its parent.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapUserResponseTransformer;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

@Component
public class LdapDynamicUserServiceImpl extends LdapGenericObjectServiceImpl implements LdapDynamicUserService {
  /**
   * The nine attribute names fetched for user lookups; objectSid comes from the generic LdapObject
   * fields and the rest from LdapUser. List.of makes this shared list unmodifiable, so any attempt
   * to add to it throws UnsupportedOperationException; getAllRequiredAttributes builds a new list
   * instead of changing it.
   */
  public static final List<String> REQUIRED_ATTRIBUTES =
      List.of(LdapUser.DefaultFields.sAMAccountName.name(),
          LdapUser.DefaultFields.primaryGroupID.name(),
          LdapUser.DefaultFields.userPrincipalName.name(),
          LdapUser.DefaultFields.mail.name(),
          LdapUser.DefaultFields.memberOf.name(),
          LdapUser.DefaultFields.givenName.name(),
          LdapUser.DefaultFields.sn.name(),
          LdapObject.DefaultFields.objectSid.name(),
          LdapUser.DefaultFields.userAccountControl.name());

  public LdapDynamicUserServiceImpl() {
    // Each bean gets its own generic request transformer and a user response transformer, so
    // records returned through the parent's query methods are built by
    // LdapUserResponseTransformer.
    super(new LdapGenericObjectRequestTransformer(), new LdapUserResponseTransformer());
  }

  @Override
  public List<LdapUser> getUsersForIdentifiers(
      @NonNull DirectoryConfiguration directoryConfiguration,
      @NonNull List<String> userIdentifiers)
      throws DirectoryConnectionException,
      QueryException,
      AuthenticationException {
    DynamicSearchObjectData dynamicSearchObjectData =
        new DynamicSearchObjectData();
    dynamicSearchObjectData.setObjectCategories(
        Lists.newArrayList("USER"));
    dynamicSearchObjectData.setSearchByAttributeName(
        LdapObject.DefaultFields.distinguishedName.name());
    // Every identifier goes through escapedFilterDNSpecialChars before it reaches the search data,
    // and a new list is stored, so the caller's list is left as it is.
    dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream()
        .map(userIdentifier -> escapedFilterDNSpecialChars(userIdentifier))
        .collect(Collectors.toList()));
    dynamicSearchObjectData.setRequiredAttributes(REQUIRED_ATTRIBUTES);
    // The configured user search attribute replaces the distinguishedName set above, so
    // identifiers here are matched against whatever attribute the configuration names; the casts
    // require a configuration that implements LdapConfigurable and throw ClassCastException
    // otherwise.
    String customSearchByAttribute =
        ((LdapConfigurable) directoryConfiguration).getUserSearchAttribute();
    dynamicSearchObjectData.setSearchByAttributeName(customSearchByAttribute);
    String baseDn = ((LdapConfigurable) directoryConfiguration).getBaseDN();
    // use empty base dn for global catalog search
    if (((LdapConfigurable) directoryConfiguration).isGlobalCatalog()) {
      baseDn = "";
    }
    // Search depth 2 is passed through to the parent, which builds the request, runs it on the
    // query manager for this configuration and transforms each record.
    return getLdapObjects(baseDn, 2, directoryConfiguration, dynamicSearchObjectData);
  }

  @Override
  public List<LdapUser> getUsersForDnIdentifiers(
      @NonNull DirectoryConfiguration directoryConfiguration,
      @NonNull List<String> userIdentifiers,
      @NonNull String baseDn)
      throws DirectoryConnectionException,
      QueryException,
      AuthenticationException {
    // Unlike getUsersForIdentifiers, matching stays on distinguishedName and the search starts at
    // the caller's baseDn, with no global catalog check.
    DynamicSearchObjectData dynamicSearchObjectData =
        new DynamicSearchObjectData();
    dynamicSearchObjectData.setObjectCategories(
        Lists.newArrayList("USER"));
    dynamicSearchObjectData.setSearchByAttributeName(
        LdapObject.DefaultFields.distinguishedName.name());
    dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream()
        .map(userIdentifier -> escapedFilterDNSpecialChars(userIdentifier))
        .collect(Collectors.toList()));
    dynamicSearchObjectData.setRequiredAttributes(REQUIRED_ATTRIBUTES);
    return getLdapObjects(baseDn, 2, directoryConfiguration, dynamicSearchObjectData);
  }

  @Override
  public Pair<List<LdapUser>, LdapContextControls> getUsersMembersOfGroupIdentifiers(@NonNull final DirectoryConfiguration
                                                                                       directoryConfiguration,
                                                                                     final String groupBaseDistinguishedName,
                                                                                     final List<String> groupIdentifiers,
                                                                                     final LdapContextControls ldapContextControls)
      throws DirectoryConnectionException,
      QueryException,
      AuthenticationException, IOException {
    DynamicSearchObjectData dynamicSearchObjectData = new DynamicSearchObjectData();
    dynamicSearchObjectData.setObjectCategories(Lists.newArrayList("USER"));
    // Users are matched on memberOf against the escaped group identifiers, and the search starts
    // under groupBaseDistinguishedName.
    dynamicSearchObjectData.setSearchByAttributeName(LdapUser.DefaultFields.memberOf.name());
    dynamicSearchObjectData.setObjectIdentifiers(groupIdentifiers.stream()
        .map(this::escapedFilterDNSpecialChars).collect(Collectors.toList()));
    // memberOf is marked as a paginated attribute, and the fetched attributes are
    // REQUIRED_ATTRIBUTES merged with the configuration's user attributes without duplicates; that
    // merge casts the configuration to AbstractLdapConfiguration.
    dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(LdapUser.DefaultFields.memberOf.name()));
    dynamicSearchObjectData.setRequiredAttributes(getAllRequiredAttributes(directoryConfiguration, REQUIRED_ATTRIBUTES));
    // The incoming controls go to the query manager's pagedQuery, and the controls it returns are
    // handed back beside the users in the pair, so the caller rather than this bean holds the
    // paging state.
    return getPagedLdapObjects(groupBaseDistinguishedName, 2, directoryConfiguration, dynamicSearchObjectData,
        ldapContextControls);
  }

  /**
   * Gets the users with the given DNs that were changed on or after the given date.
   *
   * @param directoryConfiguration
   * @param userIdentifiers
   * @param baseDn
   * @param modifyDate             whenChanged date to be used as a search parameter
   *                               (ex: 20220730111301.0Z)
   * @return list of LdapUser
   * @throws DirectoryConnectionException
   * @throws QueryException
   * @throws AuthenticationException
   */
  @Override
  public List<LdapUser> getUsersForDnIdentifiersAndModifyDate(
      @NonNull DirectoryConfiguration directoryConfiguration,
      @NonNull List<String> userIdentifiers,
      @NonNull String baseDn,
      @NonNull String modifyDate)
      throws DirectoryConnectionException,
      QueryException,
      AuthenticationException {
    DynamicSearchObjectData dynamicSearchObjectData =
        new DynamicSearchObjectData();
    dynamicSearchObjectData.setObjectCategories(
        Lists.newArrayList("USER"));
    dynamicSearchObjectData.setSearchByAttributeName(
        LdapObject.DefaultFields.distinguishedName.name());
    dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream()
        .map(userIdentifier -> escapedFilterDNSpecialChars(userIdentifier))
        .collect(Collectors.toList()));
    dynamicSearchObjectData.setRequiredAttributes(REQUIRED_ATTRIBUTES);

    // The >= operation and the whenChanged entry travel on the search data next to the DN
    // identifiers, so the request transformer gets the date bound together with the user list; the
    // map from getAttributeNameToObjectIdentifier is written to directly, so it has to be mutable.
    dynamicSearchObjectData.setOperation(">=");
    dynamicSearchObjectData.getAttributeNameToObjectIdentifier().put(
        "whenChanged", modifyDate);

    return getLdapObjects(baseDn, 2, directoryConfiguration, dynamicSearchObjectData);
  }
}
