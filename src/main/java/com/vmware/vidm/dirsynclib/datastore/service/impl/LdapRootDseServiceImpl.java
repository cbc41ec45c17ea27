/*
 * Looks up a directory's root DSE entry for a domain name and returns it as an LdapRootDse. It
 * clones the given configuration, points the clone's base DN at the DN built from the domain name,
 * and runs an object-scope search at the empty DN. That search can match only the root entry
 * itself. The request and response transformers handed to the base class build the query and map
 * the result.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapRootDse;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapRootDseService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapRootDseRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapRootDseResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import javax.naming.directory.SearchControls;

import org.springframework.stereotype.Component;

/**
 * Performs search on Root DSE object and returns the results
 */
@Component
public class LdapRootDseServiceImpl extends LdapObjectService<LdapRootDse> implements LdapRootDseService {

    /**
     * In LDAP the root DSE is named by the zero-length DN, so this empty string is the search
     * base.
     */
    private static final String ROOT_DSE_LOCATION_DN = "";

    public LdapRootDseServiceImpl() {
        super(new LdapRootDseRequestTransformer(), new LdapRootDseResponseTransformer());
    }

    @Override
    public LdapRootDse getRootDse(String domainName, DirectoryConfiguration directoryConfiguration)
                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The cast needs the configuration to be an AbstractLdapConfiguration, or a
        // ClassCastException is thrown. The base DN override is applied to the clone rather than
        // to the caller's object.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // override the configured base DN with the DN derived from the given domain name
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN = clonedAbstractLdapConfiguration.withCustomBaseDN(
                        LdapUtils.getDnFromDomain(domainName));
        // Object scope reads only the entry at the base, so at most one result is expected. If the
        // search returns an empty list, get(0) throws IndexOutOfBoundsException.
        return getLdapObjects(ROOT_DSE_LOCATION_DN, SearchControls.OBJECT_SCOPE, clonedConfigWithTargetBaseDN).get(0);
    }
}
