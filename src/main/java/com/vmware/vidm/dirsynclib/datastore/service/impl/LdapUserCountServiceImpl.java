/*
 * Counts the users under a DN by running a subtree search and returning the size of the result
 * list. The searchDN argument may carry a filter along with the DN. LdapUtils.extractFilterFromDn
 * splits it into a base DN (left) and a filter (right), and the default user filter is used when
 * no filter is present. The base-class search returns its results and any error as a pair. Only a
 * NameNotFoundException is rethrown to the caller; any other throwable in the pair is not thrown,
 * and the count comes from the list part.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserCountService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapUserCountRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapUserCountResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.List;
import java.util.Objects;

import javax.naming.NameNotFoundException;
import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Performs search for user count in the given search dn base and returns the results
 */
@Component("LdapUserCountServiceImpl")
public class LdapUserCountServiceImpl extends LdapCustomFilterObjectServiceImpl<LdapUser>
                implements LdapUserCountService {

    /**
     * Both terms must hold. The objectCategory=person term keeps out entries such as computer
     * accounts, which also carry the user object class in Active Directory.
     */
    private static final String DEFAULT_USER_SEARCH_FILTER = "(&(objectClass=user)(objectCategory=person))";

    public LdapUserCountServiceImpl() {
        super(new LdapUserCountRequestTransformer(), new LdapUserCountResponseTransformer());
    }

    @Override
    public int getUsersCount(String searchDN, DirectoryConfiguration directoryConfiguration)
                    throws DirectoryConnectionException, QueryException, AuthenticationException,
                    NameNotFoundException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The left side becomes both the configured base DN and the search base, so filter text is
        // never left inside the DN used for the search.
        Pair<String, String> searchDnWithFilter = LdapUtils.extractFilterFromDn(searchDN);
        // use the filter passed along in searchDN, otherwise the default user filter
        String customSearchFilter = searchDnWithFilter.getRight() == null ? DEFAULT_USER_SEARCH_FILTER
                                                                          : searchDnWithFilter.getRight();
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN =
                        clonedAbstractLdapConfiguration.withCustomBaseDN(searchDnWithFilter.getLeft());
        // Null is passed as the last argument, the same slot LdapUserServiceImpl fills with its
        // threshold.
        Pair<List<LdapUser>, Throwable> listExceptionPair =
                        getLdapObjects(searchDnWithFilter.getLeft(), SearchControls.SUBTREE_SCOPE, customSearchFilter,
                                        clonedConfigWithTargetBaseDN, null);
        // A missing search base arrives as a NameNotFoundException inside the pair. It is rethrown
        // so callers can tell a wrong DN from a DN that holds no users.
        if (!Objects.isNull(listExceptionPair.getRight()) && listExceptionPair
                        .getRight() instanceof NameNotFoundException) {
            throw (NameNotFoundException) listExceptionPair.getRight();
        } else {
            // The count is the number of entries the base search collected, so it reflects
            // whatever that search returns.
            return listExceptionPair.getLeft().size();
        }
    }

}
