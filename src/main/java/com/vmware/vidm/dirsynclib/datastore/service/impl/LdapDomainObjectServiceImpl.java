/*
 * Fetches the single domain entry for a domain name. The name is turned into a DN by LdapUtils. A
 * cloned configuration is given that DN as its base, and a depth 0 search at the DN is made
 * through the inherited getLdapObjects, with the first result returned.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapDomain;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDomainService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapDomainRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapDomainResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import org.springframework.stereotype.Component;

@Component
public class LdapDomainObjectServiceImpl extends LdapObjectService<LdapDomain> implements LdapDomainService {
    public LdapDomainObjectServiceImpl() {
        super(new LdapDomainRequestTransformer(), new LdapDomainResponseTransformer());
    }

    @Override
    public LdapDomain getDomainObject(String targetDomainName, DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException, QueryException, AuthenticationException {
        AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
        // The clone keeps withCustomBaseDN from changing the caller's configuration object.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) abstractLdapConfiguration.clone();
        String targetDomainDn = LdapUtils.getDnFromDomain(targetDomainName);
        // The search target and the clone's base DN are the same DN, so the query stays inside the
        // requested domain.
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN = clonedAbstractLdapConfiguration.withCustomBaseDN(targetDomainDn);
        // Only the first result is returned. An empty result throws IndexOutOfBoundsException, so
        // a domain with no entry surfaces as that exception rather than as null.
        return getLdapObjects(targetDomainDn, 0, clonedConfigWithTargetBaseDN).get(0);
    }

}
