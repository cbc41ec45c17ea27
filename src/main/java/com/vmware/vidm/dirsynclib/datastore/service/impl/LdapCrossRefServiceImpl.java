/*
 * Reads cross-reference entries from below a given configuration naming context. The passed
 * configuration is cast, cloned and given that naming context as its base DN. The inherited search
 * then runs at the same DN with depth 2, and each result comes back as an LdapCrossRef built by
 * the response transformer.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapCrossRefService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapCrossRefRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapCrossRefResponseTransformer;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LdapCrossRefServiceImpl extends LdapObjectService<LdapCrossRef> implements LdapCrossRefService {

    public LdapCrossRefServiceImpl() {
        super(new LdapCrossRefRequestTransformer(), new LdapCrossRefResponseTransformer());
    }

    @Override
    public List<LdapCrossRef> getCrossRefs(String rootDseConfigurationNamingContext, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        AbstractLdapConfiguration abstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
        // Cloning first means withCustomBaseDN works on a copy and not on the configuration object
        // supplied by the caller.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) abstractLdapConfiguration.clone();
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN = clonedAbstractLdapConfiguration.withCustomBaseDN(rootDseConfigurationNamingContext);
        // The naming context is used both as the search target and as the clone's base DN, so the
        // two always agree.
        return getLdapObjects(rootDseConfigurationNamingContext, 2, clonedConfigWithTargetBaseDN);
    }
}
