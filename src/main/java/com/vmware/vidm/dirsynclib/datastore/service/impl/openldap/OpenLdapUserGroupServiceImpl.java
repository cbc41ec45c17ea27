/*
 * Finds users and groups in a single OpenLDAP search by a list of identifier values. The search DN
 * is the configured base DN when one is set, else the caller's DN; then an
 * OpenLdapDynamicSearchObjectData is filled with the user and group object filters, the attribute
 * names to match identifiers against, the escaped identifiers, the attributes to fetch, and the
 * membership attribute as the paginated one. A clone of the configuration rebased on the chosen DN
 * is then passed with that data to the inherited getLdapObjects, which builds the filter and
 * attribute list through the generic request transformer. The attribute lists come from sets, so
 * duplicates collapse and their order is not fixed.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapDynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapUserGroupResponseTransformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

/**
 * Generic Object Service Implementation to query Open LDAP user and group records based on Object Identifiers.
 * Object Identifiers should be applied on all the possible attributes, which can be applied to get object.
 */

@Component
public class OpenLdapUserGroupServiceImpl extends OpenLdapGenericObjectServiceImpl {

    /**
     * Binds the generic object request transformer and the combined user/group response
     * transformer for the inherited query methods.
     */
    public OpenLdapUserGroupServiceImpl() {
        super(new OpenLdapGenericObjectRequestTransformer(), new OpenLdapUserGroupResponseTransformer());
    }

    /**
     * The configuration must be an OpenLdapDirectoryConfiguration because it is cast to that type;
     * userGroupIdentifiers must not be null since it is streamed.
     */
    public List<LdapObject> getUserGroupsForIdentifiers(@NonNull String searchDN,
                                                   @NonNull DirectoryConfiguration directoryConfiguration,
                                                   List<String> userGroupIdentifiers) throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapConfigurable openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) directoryConfiguration;
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        String baseDNConfigured = ((OpenLdapDirectoryConfiguration) directoryConfiguration).getBaseDN();
        // A non-empty configured base DN overrides the caller's searchDN; the caller's value is
        // used only when the base DN is null or empty.
        searchDN = StringUtils.isNotEmpty(baseDNConfigured) ? baseDNConfigured : searchDN;
        // Two object categories, the user filter then the group filter, so one search can return
        // both kinds of entry.
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(openLdapDirectoryConfiguration.getUserObjectQueryFilter(), openLdapDirectoryConfiguration.getGroupObjectQueryFilter()));
        dynamicSearchObjectData.setSearchByAttributeNames(getSearchByAttributeNames(openLdapDirectoryConfiguration));
        // Each identifier is escaped for filter special characters before being placed in the
        // search filter.
        dynamicSearchObjectData.setObjectIdentifiers(userGroupIdentifiers.stream().map(this::escapedFilterDNSpecialChars).collect(Collectors.toList()));
        dynamicSearchObjectData.setRequiredAttributes(getAllRequiredAttributes(openLdapDirectoryConfiguration));
        // The membership attribute is the only one marked for pagination; the request transformer
        // receives it through this data object.
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(openLdapDirectoryConfiguration.getMembershipAttribute()));
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The clone is rebased on the DN chosen above, so base DN and target DN match.
        clonedAbstractLdapConfiguration = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        return getLdapObjects(searchDN, 2, clonedAbstractLdapConfiguration, dynamicSearchObjectData);
    }

    /**
     * Builds the attribute names that identifiers are matched against; the set removes duplicates,
     * so when the user and group unique attributes share a name the list holds one entry.
     */
    private List<String> getSearchByAttributeNames(OpenLdapConfigurable openLdapConfiguration) {
        Set<String> searchByAttributeNames = new HashSet<>();
        // The custom membership attribute is added only when set and not the same, ignoring case,
        // as the distinguished-name attribute.
        if (openLdapConfiguration.getCustomUserMembershipFilter() != null && !openLdapConfiguration.getCustomUserMembershipFilter().equalsIgnoreCase(openLdapConfiguration.getDistinguishedNameAttribute())) {
            searchByAttributeNames.add(openLdapConfiguration.getCustomUserMembershipFilter());
        }
        searchByAttributeNames.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForGroup());
        searchByAttributeNames.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForUser());
        return searchByAttributeNames.stream().collect(Collectors.toList());
    }

    /**
     * The configuration must be both an AbstractLdapConfiguration and an OpenLdapConfigurable,
     * since it is cast to each.
     */
    protected List<String> getAllRequiredAttributes(DirectoryConfiguration directoryConfiguration) {
        Set<String> allRequiredAttributesForUsersAndGroups = new HashSet<>();
        AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;
        // All configured user attributes come first, then the fixed extras below are merged
        // without duplicates.
        allRequiredAttributesForUsersAndGroups.addAll(abstractLdapConfiguration.getUserAttributes());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getDistinguishedNameAttribute());
        // Both the configured distinguished-name attribute and the default distinguishedName field
        // name are requested.
        allRequiredAttributesForUsersAndGroups.add(LdapObject.DefaultFields.distinguishedName.name());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getMembershipAttribute());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForGroup());
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getUniquelyIdentifiableAttributeForUser());
        // Unlike getSearchByAttributeNames, this adds the custom membership attribute without any
        // check.
        allRequiredAttributesForUsersAndGroups.add(openLdapConfiguration.getCustomUserMembershipFilter());
        allRequiredAttributesForUsersAndGroups.add(LdapGroup.DefaultFields.mail.name());
        return new ArrayList<>(allRequiredAttributesForUsersAndGroups);
    }
}
