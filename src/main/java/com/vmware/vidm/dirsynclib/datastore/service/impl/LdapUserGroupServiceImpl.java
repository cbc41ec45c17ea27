/*
 * Fetches the users and groups named by a list of distinguished names, searching the subtree under
 * searchDN. It fills a DynamicSearchObjectData with the object categories, the attribute to match
 * on, the escaped identifier values, the attributes to fetch and the attributes to page. The
 * generic request transformer turns that data into the query. LdapUserGroupResponseTransformer
 * maps each result to an LdapObject. The fixed attribute list is public so that the SID variant
 * can build on it.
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
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapUserGroupResponseTransformer;

import java.util.List;
import java.util.stream.Collectors;

import javax.naming.directory.SearchControls;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

/**
 * Used to get USERS/GROUPS given list of DNs of USERS/GROUPS.
 */
@Component
public class LdapUserGroupServiceImpl extends LdapGenericObjectServiceImpl {

    /**
     * Includes member, primaryGroupID and primaryGroupToken, which together let callers relate
     * users to groups. List.of makes this list immutable. LdapUserGroupServiceImplForSid appends
     * objectSid to a copy of it.
     */
    public static final List<String> REQUIRED_ATTRIBUTES =
                    List.of(LdapObject.DefaultFields.canonicalName.name(), LdapObject.DefaultFields.member.name(),
                                    LdapObject.DefaultFields.distinguishedName.name(),
                                    LdapGroup.DefaultFields.mail.name(),
                                    LdapUser.DefaultFields.primaryGroupID.name(),
                                    LdapGroup.DefaultFields.primaryGroupToken.name());

    public LdapUserGroupServiceImpl() {
        super(new LdapGenericObjectRequestTransformer(), new LdapUserGroupResponseTransformer());
    }

    /**
     * userGroupIdentifiers must not be null, because it is streamed directly. Each of its entries
     * is one full DN, matched against distinguishedName.
     */
    public List<LdapObject> getUserGroupsForIdentifiers(@NonNull String searchDN, @NonNull DirectoryConfiguration directoryConfiguration,
                    List<String> userGroupIdentifiers)
                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        // search users and groups by their escaped distinguished names
        DynamicSearchObjectData dynamicSearchObjectData = new DynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList("USER", "GROUP"));
        dynamicSearchObjectData.setSearchByAttributeName(LdapObject.DefaultFields.distinguishedName.name());
        // Characters such as parentheses, asterisks and backslashes have meaning inside an LDAP
        // search filter, and DNs can contain them. Each DN is therefore passed through the
        // inherited escapedFilterDNSpecialChars before it becomes a filter value.
        dynamicSearchObjectData.setObjectIdentifiers(
                        userGroupIdentifiers.stream().map(this::escapedFilterDNSpecialChars)
                                        .collect(Collectors.toList()));
        // The configuration and the fixed list are handed to the inherited
        // getAllRequiredAttributes, and its result becomes the set of attributes to fetch.
        dynamicSearchObjectData
                        .setRequiredAttributes(getAllRequiredAttributes(directoryConfiguration, REQUIRED_ATTRIBUTES));
        // The member attribute is flagged for paged retrieval, because a large group's member
        // values may not all come back in a single read.
        dynamicSearchObjectData
                        .setPaginatedAttributes(Lists.newArrayList(LdapObject.DefaultFields.member.name()));
        // Cloning before the override leaves the caller's configuration with its own base DN.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN =
                        clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        // The same DN serves as the configured base DN and as the search base.
        return getLdapObjects(searchDN, SearchControls.SUBTREE_SCOPE, clonedConfigWithTargetBaseDN,
                        dynamicSearchObjectData);
    }

}
