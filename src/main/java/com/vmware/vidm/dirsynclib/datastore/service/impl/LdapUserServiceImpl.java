/*
 * Lists the users under a search DN using an optional custom filter and an optional threshold. It
 * clones the configuration, sets the clone's base DN to the search DN, and runs a subtree search
 * through the inherited getLdapObjects. From the pair that search returns, only the list is given
 * back. The two-argument overload delegates to the four-argument one with no filter and no
 * threshold.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.CustomFilterUserRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapUserResponseTransformer;

import java.util.List;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Performs search for users with the given filter on the domains controllers associated with the given domain
 * and returns the results
 */
@Component("LdapUserServiceImpl")
public class LdapUserServiceImpl extends LdapCustomFilterObjectServiceImpl<LdapUser> implements LdapUserService {

    /**
     * A named null passed as customSearchFilter to signal that the caller gave no filter. Which
     * filter then applies is decided by CustomFilterUserRequestTransformer.
     */
    private static final String NO_CUSTOM_FILTER = null;

    public LdapUserServiceImpl() {
        super(new CustomFilterUserRequestTransformer(), new LdapUserResponseTransformer());
    }

    /**
     * The threshold is passed through unchanged and may be null, as the short overload does.
     */
    @Override
    public List<LdapUser> getUsers(String searchDN, String customSearchFilter,
                                   DirectoryConfiguration directoryConfiguration, Integer threshold)
                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The configured base DN and the search base are the same searchDN.
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN =
                        clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        Pair<List<LdapUser>, Throwable> listExceptionPair =
                        getLdapObjects(searchDN, SearchControls.SUBTREE_SCOPE, customSearchFilter,
                                        clonedConfigWithTargetBaseDN, threshold);
        // The Throwable side of the pair is not examined here, unlike LdapUserCountServiceImpl,
        // which rethrows a NameNotFoundException.
        return listExceptionPair.getLeft();
    }

    @Override
    public List<LdapUser> getUsers(String searchDN, DirectoryConfiguration directoryConfiguration)
                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Delegates with both the filter and the threshold set to null.
        return getUsers(searchDN, NO_CUSTOM_FILTER, directoryConfiguration, null);
    }
}
