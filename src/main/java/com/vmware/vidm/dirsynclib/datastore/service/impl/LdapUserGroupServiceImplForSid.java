/*
 * Fetches the users and groups named by a list of SIDs, searching the subtree under searchDN and
 * matching each value against objectSid. It builds a DynamicSearchObjectData for the generic
 * request transformer in the same way as the DN-based LdapUserGroupServiceImpl. The differences
 * are the match attribute, the fetched attributes, which add objectSid, and the identifier values,
 * which are passed without escaping. Results are mapped to LdapObject by
 * LdapUserGroupResponseTransformer.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.DynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapUserGroupResponseTransformer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.directory.SearchControls;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

/**
 * Used to get USERS/GROUPS given list of SIDs of USERS/GROUPS.
 */
@Component
public class LdapUserGroupServiceImplForSid extends LdapGenericObjectServiceImpl {

    /**
     * The list is the DN variant's fixed attributes followed by objectSid, copied into a new list
     * and wrapped as unmodifiable. It reads LdapUserGroupServiceImpl.REQUIRED_ATTRIBUTES during
     * class initialization, so that list must already be populated.
     */
    public static final List<String> REQUIRED_ATTRIBUTES =
                    Collections.unmodifiableList(Stream.concat(LdapUserGroupServiceImpl.REQUIRED_ATTRIBUTES.stream(),
                                                    Lists.newArrayList(LdapObject.DefaultFields.objectSid.name())
                                                                    .stream())
                                                            .collect(Collectors.toList()));

    public LdapUserGroupServiceImplForSid() {
        super(new LdapGenericObjectRequestTransformer(), new LdapUserGroupResponseTransformer());
    }

    public List<LdapObject> getUserGroupsForIdentifiers(@NonNull String searchDN, @NonNull DirectoryConfiguration directoryConfiguration,
                    List<String> userGroupSids)
                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        // search users and groups by their SIDs
        DynamicSearchObjectData dynamicSearchObjectData = new DynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList("USER", "GROUP"));
        // Matching on objectSid rather than distinguishedName is what makes this the SID lookup.
        dynamicSearchObjectData.setSearchByAttributeName(LdapObject.DefaultFields.objectSid.name());
        // Unlike the DN variant, the values go in unchanged, so callers must supply them in the
        // form the request transformer expects for objectSid.
        dynamicSearchObjectData.setObjectIdentifiers(userGroupSids);
        dynamicSearchObjectData
                        .setRequiredAttributes(getAllRequiredAttributes(directoryConfiguration, REQUIRED_ATTRIBUTES));
        // The member attribute is paged here for the same reason as in the DN variant, since its
        // value count can be large.
        dynamicSearchObjectData
                        .setPaginatedAttributes(Lists.newArrayList(LdapObject.DefaultFields.member.name()));
        // The cast requires an AbstractLdapConfiguration. Cloning keeps the base DN override off
        // the caller's object.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN =
                        clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        // The subtree search starts at searchDN, which is also the clone's base DN.
        return getLdapObjects(searchDN, SearchControls.SUBTREE_SCOPE, clonedConfigWithTargetBaseDN,
                        dynamicSearchObjectData);
    }

}
