/*
 * Finds the trusted domains of a target domain and returns them as LdapTrustedDomain objects. It
 * converts the domain name to a DN once and uses that DN both as the base DN of a cloned
 * configuration and as the search base. It then runs a subtree search through the inherited
 * getLdapObjects. The transformers passed to the base class supply the query and the mapping to
 * the model.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapTrustedDomain;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapTrustedDomainService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapTrustedDomainRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapTrustedDomainResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.List;

import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Performs search for trusted domains on the given domain and returns the results
 */
@Component
public class LdapTrustedDomainServiceImpl extends LdapObjectService<LdapTrustedDomain>
                implements LdapTrustedDomainService {

    private static final Logger logger = LoggerFactory.getLogger(LdapTrustedDomainServiceImpl.class);

    public LdapTrustedDomainServiceImpl() {
        super(new LdapTrustedDomainRequestTransformer(), new LdapTrustedDomainResponseTransformer());
    }

    /**
     * The passed configuration must be an AbstractLdapConfiguration, because the casts below throw
     * ClassCastException for any other DirectoryConfiguration.
     */
    @Override
    public List<LdapTrustedDomain> getTrustedDomains(String targetDomainName,
                    DirectoryConfiguration directoryConfiguration)
                                    throws DirectoryConnectionException, QueryException, AuthenticationException {
        AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
        AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                        (AbstractLdapConfiguration) abstractLdapConfiguration.clone();
        // The DN is computed once and reused for the base DN override, the log line and the search
        // base, so all three name the same entry.
        String targetDomainDn = LdapUtils.getDnFromDomain(targetDomainName);
        // override the configured base DN with the DN of the target domain
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN =
                        clonedAbstractLdapConfiguration.withCustomBaseDN(targetDomainDn);
        logger.debug("About to query ldap directory for target domain {} with subtree scope", targetDomainDn);
        // Subtree scope covers the domain entry and every entry below it. The list is returned
        // exactly as the base class builds it.
        return getLdapObjects(targetDomainDn, SearchControls.SUBTREE_SCOPE, clonedConfigWithTargetBaseDN);
    }
}
