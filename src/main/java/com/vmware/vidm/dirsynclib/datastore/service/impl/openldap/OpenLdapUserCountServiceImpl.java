/*
 * Counts OpenLDAP users under a search DN that may carry its own filter. The DN string is split
 * into a base DN and a filter, a clone of the configuration is rebased on that base DN, and the
 * inherited custom-filter query returns a list paired with any Throwable it caught. A
 * NameNotFoundException in that pair is rethrown; otherwise the count is the size of the returned
 * list.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapCustomFilterObjectServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserCountService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapUserCountRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapUserCountResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.List;
import java.util.Objects;

import javax.naming.NameNotFoundException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Object Service Implementation to query Open LDAP user records under a search DN (which may carry a filter)
 * and return only the count of the matching users.
 */

@Component("OpenLdapUserCountServiceImpl")
public class OpenLdapUserCountServiceImpl extends LdapCustomFilterObjectServiceImpl<LdapUser> implements LdapUserCountService {

    /**
     * Binds the user-count request and response transformers used by the inherited getLdapObjects.
     */
    public OpenLdapUserCountServiceImpl() {
        super(new OpenLdapUserCountRequestTransformer(),
                new OpenLdapUserCountResponseTransformer());
    }

    /**
     * The configuration must be an AbstractLdapConfiguration; it is cloned, so the caller's object
     * is not rebased.
     */
    @Override
    public int getUsersCount(String searchDN, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException, NameNotFoundException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The left part is used as both the search DN and the new base DN, the right part as the
        // custom filter passed to the query.
        Pair<String, String> searchDnWithFilter = LdapUtils.extractFilterFromDn(searchDN);
        clonedAbstractLdapConfiguration = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDnWithFilter.getLeft());
        // The search uses depth 2 and the extracted filter; the last argument is passed as null.
        Pair<List<LdapUser>, Throwable> listExceptionPair = getLdapObjects(
                searchDnWithFilter.getLeft(),
                2,
                searchDnWithFilter.getRight(),
                clonedAbstractLdapConfiguration,
                null);
        // Only a NameNotFoundException is surfaced to the caller; any other Throwable in the pair
        // is not rethrown and the count of the returned list is used instead.
        if (!Objects.isNull(listExceptionPair.getRight()) && listExceptionPair.getRight() instanceof NameNotFoundException) {
            throw (NameNotFoundException) listExceptionPair.getRight();
        }
        // The result is the number of transformed user records, not a server-side count.
        return listExceptionPair.getLeft().size();
    }
}
