/*
 * Reports whether a directory configuration's base DN exists as an entry. The domain-model
 * configuration is first turned into a datastore configuration by the transformer util. A search
 * with depth 0 is then run at that base DN, and the first returned entry's distinguished name is
 * compared with the configured base DN. Every exception is logged and mapped to false.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.LdapBaseDnExistsRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.LdapBaseDnExistsResponseTransformer;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapBaseDnValidatorService extends LdapObjectService {

    private static final Logger logger = LoggerFactory.getLogger(LdapBaseDnValidatorService.class);

    private final DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    @Autowired
    public LdapBaseDnValidatorService(DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil) {
        // Binds the inherited search machinery to the base-DN-exists request and response
        // transformers; the raw LdapObjectService type is why results below arrive as an untyped
        // List.
        super(new LdapBaseDnExistsRequestTransformer(), new LdapBaseDnExistsResponseTransformer());
        this.directoryConfigurationTransformerUtil = directoryConfigurationTransformerUtil;
    }

    public Boolean baseDnExists(@Valid DirectoryConfiguration directoryConfiguration) {
        AbstractDirectoryConfiguration abstractDirectoryConfiguration = directoryConfiguration.getDirectoryConfiguration();
        com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration dirConfig =
                directoryConfigurationTransformerUtil.getDirectoryConfig(abstractDirectoryConfiguration);
        try {
            // Depth 0 asks only about the entry at the base DN itself; this is the same value the
            // domain lookup uses.
            List ldapObjectsList = getLdapObjects(directoryConfiguration.getDirectoryConfiguration().getBaseDn(), 0, dirConfig);
            // An empty result gives false, and only the first entry is checked. The comparison
            // ignores case, so a configured "DC=Corp,DC=Local" matches a returned
            // "dc=corp,dc=local".
            return !ldapObjectsList.isEmpty() &&
                    abstractDirectoryConfiguration.getBaseDn().equalsIgnoreCase(((LdapBaseDnObject) ldapObjectsList.get(0)).getDistinguishedName());
        } catch (Exception e) {
            // Only the message is logged, without the stack trace. Connection and authentication
            // failures therefore return the same false as a base DN that is truly missing.
            logger.error(e.getMessage());
            return false;
        }
    }

}
