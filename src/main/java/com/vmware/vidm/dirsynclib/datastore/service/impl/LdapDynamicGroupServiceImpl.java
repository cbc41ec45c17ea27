/*
 * Looks up LDAP groups by a list of identifiers, using dynamically built search descriptions. Each
 * public method starts from a DynamicSearchObjectData in the GROUP category that holds the escaped
 * identifiers. It then sets which attribute is matched, which attributes are returned or paged and
 * any extra conditions, and passes the description to the inherited getLdapObjects or
 * getPagedLdapObjects. The non-paged lookups clone the configuration and set the search DN as its
 * base before searching with depth 2. The nested-group lookup pages through results using the
 * configuration and LdapContextControls it is given.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapGroupResponseTransformer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class LdapDynamicGroupServiceImpl extends LdapGenericObjectServiceImpl implements LdapDynamicGroupService {
    /**
     * This is the only attribute set that includes member, and it is an immutable List.of; code
     * holding it must not add to the required attributes.
     */
    public static final List<String> REQUIRED_ATTRIBUTES = List.of(
            LdapObject.DefaultFields.canonicalName.name(),
            LdapObject.DefaultFields.member.name(),
            LdapObject.DefaultFields.distinguishedName.name(),
            LdapGroup.DefaultFields.mail.name(),
            LdapGroup.DefaultFields.primaryGroupToken.name()
    );

    public LdapDynamicGroupServiceImpl() {
        // The generic request transformer builds filters from the DynamicSearchObjectData, and the
        // group response transformer turns each record into an LdapGroup.
        super(new LdapGenericObjectRequestTransformer(), new LdapGroupResponseTransformer());
    }

    @Override
    public List<LdapGroup> getGroupsForIdentifiers(@NonNull String searchDN,
                                                   @NonNull DirectoryConfiguration directoryConfiguration,
                                                   List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjWithCommonAttr(groupIdentifiers);
        dynamicSearchObjectData.setRequiredAttributes(REQUIRED_ATTRIBUTES);
        // member is marked as paginated, so large member lists can be fetched in ranges rather
        // than as a single attribute value.
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(LdapObject.DefaultFields.member.name()));
        return getLdapObjectsWithClonedDirConfigWithCustomBaseDn(searchDN,
                (AbstractLdapConfiguration) directoryConfiguration, dynamicSearchObjectData);
    }

    /**
     * Returns a raw List, which callers hand back as List<LdapGroup> through an unchecked
     * conversion.
     */
    private List getLdapObjectsWithClonedDirConfigWithCustomBaseDn(@NotNull final String searchDN, final AbstractLdapConfiguration directoryConfiguration, final DynamicSearchObjectData dynamicSearchObjectData)
                throws DirectoryConnectionException, AuthenticationException, QueryException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration.clone();
        // Cloning before withCustomBaseDN keeps the search DN off the caller's configuration, and
        // using searchDN as both base and target keeps them aligned.
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        return getLdapObjects(searchDN, 2, clonedConfigWithTargetBaseDN, dynamicSearchObjectData);
    }

    @NotNull
    private DynamicSearchObjectData createDynSearchObjWithCommonAttr(final List<String> groupIdentifiers) {
        DynamicSearchObjectData dynamicSearchObjectData = new DynamicSearchObjectData();
        // The category and match attribute set here are defaults; the nested-group lookup later
        // replaces the match attribute with memberOf.
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList("GROUP"));
        dynamicSearchObjectData.setSearchByAttributeName(LdapObject.DefaultFields.distinguishedName.name());
        dynamicSearchObjectData.setObjectIdentifiers(getGroupDnIdentifiers(groupIdentifiers));
        return dynamicSearchObjectData;
    }

    @NotNull
    private List<String> getGroupDnIdentifiers(final List<String> groupIdentifiers) {
        // Each identifier is passed through the inherited DN-filter escaping before it reaches the
        // filter. A null list throws a NullPointerException here.
        return groupIdentifiers.stream().map(this::escapedFilterDNSpecialChars).collect(Collectors.toList());
    }

    @Override
    public List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final @NonNull DirectoryConfiguration directoryConfiguration, final @NonNull String searchDN, final List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Uses the shared attribute set without member, so the returned groups carry no membership
        // values.
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjAndSetCommonRequiredAttr(groupIdentifiers);
        return getLdapObjectsWithClonedDirConfigWithCustomBaseDn(searchDN, (AbstractLdapConfiguration) directoryConfiguration, dynamicSearchObjectData);
    }

    @Override
    public List<LdapGroup> getGroupsWithMemberOfWithoutMembersForIdentifiers(
            final @NonNull DirectoryConfiguration directoryConfiguration, final @NonNull String searchDN, final List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjAndSetCommonRequiredAttr(groupIdentifiers);
        // Adding works here only because createDynSearchObjAndSetCommonRequiredAttr builds a
        // mutable Lists.newArrayList; the immutable REQUIRED_ATTRIBUTES list would throw
        // UnsupportedOperationException.
        dynamicSearchObjectData.getRequiredAttributes().add(LdapObject.DefaultFields.objectSid.name());
        dynamicSearchObjectData.getRequiredAttributes().add(LdapGroup.DefaultFields.memberOf.name());
        return getLdapObjectsWithClonedDirConfigWithCustomBaseDn(
                searchDN, (AbstractLdapConfiguration) directoryConfiguration, dynamicSearchObjectData);
    }

    @NotNull
    private DynamicSearchObjectData createDynSearchObjAndSetCommonRequiredAttr(final List<String> groupIdentifiers) {
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjWithCommonAttr(groupIdentifiers);
        // A new list is built on every call, so additions made by one caller never leak into
        // another request.
        dynamicSearchObjectData.setRequiredAttributes(Lists.newArrayList(
                LdapObject.DefaultFields.canonicalName.name(),
                LdapObject.DefaultFields.distinguishedName.name(),
                LdapGroup.DefaultFields.mail.name(),
                LdapGroup.DefaultFields.primaryGroupToken.name(),
                LdapObject.DefaultFields.sAMAccountName.name()));
        return dynamicSearchObjectData;
    }

    @Override
    public List<LdapGroup> getGroupsWithoutMembersForIdentifiersAndModifyDate(
            final @NonNull DirectoryConfiguration directoryConfiguration, final @NonNull String searchDN, final List<String> groupIdentifiers, final @NonNull String modifyDate)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjAndSetCommonRequiredAttr(groupIdentifiers);
        // Sets ">=" as the operation and maps whenChanged to modifyDate. How the two join the
        // identifier match in the final filter is decided by the request transformer.
        dynamicSearchObjectData.setOperation(">=");
        dynamicSearchObjectData.getAttributeNameToObjectIdentifier().put("whenChanged", modifyDate);
        return getLdapObjectsWithClonedDirConfigWithCustomBaseDn(searchDN, (AbstractLdapConfiguration) directoryConfiguration, dynamicSearchObjectData);
    }

    @Override
    public Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(@NonNull DirectoryConfiguration directoryConfiguration,
                                                                         String baseDn, List<String> groupsDn,
                                                                         LdapContextControls ldapContextControls
    ) throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The given group DNs are escaped like the other identifiers, but they are matched against
        // memberOf. The search therefore returns groups whose memberOf holds any of those DNs,
        // which are the nested groups.
        DynamicSearchObjectData dynamicSearchObjectData = createDynSearchObjWithCommonAttr(groupsDn);
        dynamicSearchObjectData.setSearchByAttributeName(LdapGroup.DefaultFields.memberOf.name());
        // Here memberOf takes the place of member as the paged attribute, and the required
        // attributes again form an immutable List.of.
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(LdapGroup.DefaultFields.memberOf.name()));
        dynamicSearchObjectData.setRequiredAttributes(List.of(
                LdapObject.DefaultFields.canonicalName.name(),
                LdapGroup.DefaultFields.memberOf.name(),
                LdapObject.DefaultFields.distinguishedName.name(),
                LdapGroup.DefaultFields.mail.name(),
                LdapGroup.DefaultFields.primaryGroupToken.name(),
                LdapObject.DefaultFields.sAMAccountName.name()
        ));
        // Unlike the other lookups, this one makes no clone and sets no custom base DN: baseDn
        // serves only as the search target. The returned controls come from getPagedLdapObjects
        // together with the page of groups.
        return getPagedLdapObjects(baseDn, 2, directoryConfiguration, dynamicSearchObjectData, ldapContextControls);
    }
}
