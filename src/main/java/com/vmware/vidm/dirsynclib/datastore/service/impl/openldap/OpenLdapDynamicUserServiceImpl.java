/*
 * Looks up OpenLDAP users by identifier, by DN, by DN with a modification-date condition, and page
 * by page as members of given groups. Each method fills an OpenLdapDynamicSearchObjectData with
 * the user object filter as category, escaped identifiers, a search-by attribute and required
 * attributes. It then calls the inherited getLdapObjects or getPagedLdapObjects with subtree scope
 * on the caller's configuration. The configuration must implement both OpenLdapConfigurable and
 * LdapConfigurable, and getAllRequiredAttributes also casts it to AbstractLdapConfiguration.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapDynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapUserResponseTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDynamicUserServiceImpl extends OpenLdapGenericObjectServiceImpl implements LdapDynamicUserService {
    /**
     * Attribute name that getAllRequiredAttributes adds to every group-member user search.
     */
    public static final String PWD_ACCOUNT_LOCKED_TIME = "pwdAccountLockedTime";
    /**
     * Pairs the generic request transformer with the user response transformer, matching the
     * LdapUser results the methods return.
     */
    public OpenLdapDynamicUserServiceImpl() {
        super(new OpenLdapGenericObjectRequestTransformer(), new OpenLdapUserResponseTransformer());
    }

    /**
     * Matches identifiers against the configured user search attribute under the configured base
     * DN. Only distinguishedName and the unique user attribute are requested; the HashSet
     * collapses them to one entry when the unique attribute is distinguishedName.
     */
    @Override
    public List<LdapUser> getUsersForIdentifiers(@NonNull DirectoryConfiguration directoryConfiguration,
                                                 @NonNull List<String> userIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;

        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(
                openLdapConfiguration.getUserObjectQueryFilter()));
        // Each identifier is escaped before it reaches the search data; an empty list yields an
        // empty identifier list.
        dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream().
                map((userIdentifier) -> escapedFilterDNSpecialChars(userIdentifier)).collect(Collectors.toList()));

        LdapConfigurable ldapConfiguration = (LdapConfigurable) directoryConfiguration;
        dynamicSearchObjectData.setSearchByAttributeNames(Lists.newArrayList(ldapConfiguration.getUserSearchAttribute()));
        dynamicSearchObjectData.setRequiredAttributes(Lists.newArrayList(Sets.newHashSet(
                LdapObject.DefaultFields.distinguishedName.name(),
                openLdapConfiguration.getUniquelyIdentifiableAttributeForUser())));

        return getLdapObjects(((LdapConfigurable) directoryConfiguration).getBaseDN(),
                SearchControls.SUBTREE_SCOPE,
                directoryConfiguration,
                dynamicSearchObjectData);
    }

    /**
     * Matches identifiers against entryDn rather than the user search attribute, searches under
     * the caller's baseDn, and requests every configured user attribute.
     */
    @Override
    public List<LdapUser> getUsersForDnIdentifiers(@NonNull DirectoryConfiguration directoryConfiguration,
                                                   @NonNull List<String> userIdentifiers,
                                                   @NonNull String baseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;

        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(
                openLdapConfiguration.getUserObjectQueryFilter()));
        dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream().
                map((userIdentifier) -> escapedFilterDNSpecialChars(userIdentifier)).collect(Collectors.toList()));

        dynamicSearchObjectData.setSearchByAttributeNames(Lists.newArrayList(LdapObject.DefaultFields.entryDn.name()));
        LdapConfigurable ldapConfiguration = (LdapConfigurable) directoryConfiguration;
        dynamicSearchObjectData.setRequiredAttributes(Lists.newArrayList(ldapConfiguration.getUserAttributes()));

        return getLdapObjects(baseDn,
                SearchControls.SUBTREE_SCOPE,
                directoryConfiguration,
                dynamicSearchObjectData);
    }

    /**
     * Finds users whose membership attribute holds one of the escaped group identifiers, paging on
     * that attribute under groupBaseDistinguishedName. Returns the pair from getPagedLdapObjects
     * with the page's LdapContextControls.
     */
    @Override
    public Pair<List<LdapUser>, LdapContextControls> getUsersMembersOfGroupIdentifiers(@NonNull DirectoryConfiguration directoryConfiguration, String groupBaseDistinguishedName, List<String> groupIdentifiers, LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException, IOException {
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(openLdapConfiguration.getUserObjectQueryFilter()));
        // Falls back to memberOf when no membership attribute is configured; e.g. "member" stays
        // "member", while null or "" gives "memberOf".
        String searchAttribute = StringUtils.isNotEmpty(openLdapConfiguration.getMembershipAttribute())?openLdapConfiguration.getMembershipAttribute(): LdapUser.DefaultFields.memberOf.name();
        dynamicSearchObjectData.setSearchByAttributeNames(Lists.newArrayList(searchAttribute));
        dynamicSearchObjectData.setObjectIdentifiers(
                groupIdentifiers.stream().
                        map(this::escapedFilterDNSpecialChars).collect(Collectors.toList()));
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(searchAttribute));
        // The required attributes include searchAttribute, so the attribute being paged on is also
        // returned.
        dynamicSearchObjectData.setRequiredAttributes(getAllRequiredAttributes(directoryConfiguration, searchAttribute));
                return getPagedLdapObjects(
                groupBaseDistinguishedName,
                SearchControls.SUBTREE_SCOPE,
                directoryConfiguration,
                dynamicSearchObjectData,
                ldapContextControls);
    }

    /**
     * Same search as getUsersForDnIdentifiers, plus a modifyTimestamp entry holding modifyDate and
     * the operation ">=". This gives the search data a modifyTimestamp >= modifyDate condition
     * next to the entryDn match.
     */
    @Override
    public List<LdapUser> getUsersForDnIdentifiersAndModifyDate(@NonNull DirectoryConfiguration directoryConfiguration,
                                                                @NonNull List<String> userIdentifiers,
                                                                @NonNull String baseDn,
                                                                @NonNull String modifyDate)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;

        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(
                openLdapConfiguration.getUserObjectQueryFilter()));
        dynamicSearchObjectData.setObjectIdentifiers(userIdentifiers.stream().
                map((userIdentifier) -> escapedFilterDNSpecialChars(userIdentifier)).collect(Collectors.toList()));

        dynamicSearchObjectData.setSearchByAttributeNames(Lists.newArrayList(LdapObject.DefaultFields.entryDn.name()));
        LdapConfigurable ldapConfiguration = (LdapConfigurable) directoryConfiguration;
        dynamicSearchObjectData.setRequiredAttributes(Lists.newArrayList(ldapConfiguration.getUserAttributes()));
        dynamicSearchObjectData.getAttributeNameToObjectIdentifier().put("modifyTimestamp", modifyDate);
        dynamicSearchObjectData.setOperation(">=");
        return getLdapObjects(baseDn,
                SearchControls.SUBTREE_SCOPE,
                directoryConfiguration,
                dynamicSearchObjectData);
    }

    /**
     * Union of the configured user attributes, the configured DN attribute, distinguishedName,
     * both unique attributes, the custom user membership filter value, mail, pwdAccountLockedTime
     * and searchAttribute. The HashSet drops duplicates; e.g. a searchAttribute of memberOf that
     * is already a user attribute appears once. The list's order follows HashSet iteration, not
     * insertion.
     */
    protected List<String> getAllRequiredAttributes(DirectoryConfiguration directoryConfiguration, String searchAttribute) {
        Set<String> allRequiredAttributesForUsersAndGroups = new HashSet<>();
        AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;
        // addAll needs getUserAttributes to return a non-null collection; null would throw
        // NullPointerException.
        allRequiredAttributesForUsersAndGroups.addAll(abstractLdapConfiguration.getUserAttributes());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getDistinguishedNameAttribute());
        allRequiredAttributesForUsersAndGroups.add(LdapObject.DefaultFields.distinguishedName.name());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForGroup());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForUser());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getCustomUserMembershipFilter());
        allRequiredAttributesForUsersAndGroups.add(LdapGroup.DefaultFields.mail.name());
        allRequiredAttributesForUsersAndGroups.add(PWD_ACCOUNT_LOCKED_TIME);
        // The same attribute getUsersMembersOfGroupIdentifiers searches by and paginates on.
        allRequiredAttributesForUsersAndGroups.add(searchAttribute);
        return new ArrayList<>(allRequiredAttributesForUsersAndGroups);
    }
}
