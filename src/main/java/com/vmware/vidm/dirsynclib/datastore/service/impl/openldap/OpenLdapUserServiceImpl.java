/*
 * Fetches OpenLDAP users under a search DN, optionally narrowed by a custom filter. Both getUsers
 * overloads end in the four-argument one, which clones the configuration, rebases it on the search
 * DN, and calls the inherited custom-filter getLdapObjects with depth 2. Only the list half of the
 * returned pair reaches the caller.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapCustomFilterObjectServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.CustomFilterOpenLdapUserRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapUserResponseTransformer;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.stereotype.Component;

/**
 * Object Service Implementation to query Open LDAP user records under a search DN,
 * optionally narrowed by a custom search filter.
 */

@Component("OpenLdapUserServiceImpl")
public class OpenLdapUserServiceImpl extends LdapCustomFilterObjectServiceImpl<LdapUser> implements LdapUserService {

    /**
     * Binds the custom-filter user request transformer and the user response transformer used by
     * the inherited query.
     */
    public OpenLdapUserServiceImpl() {
        super(new CustomFilterOpenLdapUserRequestTransformer(),
                new OpenLdapUserResponseTransformer());
    }

    /**
     * The configuration must be an AbstractLdapConfiguration; a null customSearchFilter is passed
     * through as null to the inherited query.
     */
    @Override
    public List<LdapUser> getUsers(@NonNull String searchDN, @Nullable String customSearchFilter,
                                   DirectoryConfiguration directoryConfiguration, Integer threshold)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The clone is rebased on searchDN, so the caller's configuration keeps its own base DN.
        clonedAbstractLdapConfiguration = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        // Depth 2, the caller's filter, and a null last argument; the threshold parameter is not
        // part of this call.
        Pair<List<LdapUser>, Throwable> listExceptionPair = getLdapObjects(
                searchDN,
                2,
                customSearchFilter,
                clonedAbstractLdapConfiguration,
                null);
        // Only the user list is returned; unlike the count service, no Throwable from the pair is
        // rethrown here.
        return listExceptionPair.getLeft();
    }

    @Override
    public List<LdapUser> getUsers(String searchDN, DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Convenience overload: no custom filter and no threshold.
        return getUsers(searchDN, null, directoryConfiguration, null);
    }
}
