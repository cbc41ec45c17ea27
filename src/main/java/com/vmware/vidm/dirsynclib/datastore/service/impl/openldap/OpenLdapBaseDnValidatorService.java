/*
 * Checks whether the base DN configured for an OpenLDAP directory exists. The constructor gives
 * the inherited LdapObjectService a base-DN-exists request transformer and response transformer.
 * baseDnExists then converts the domain configuration into a datastore configuration, reads its
 * base DN and runs getLdapObjects with that DN as the search root.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapObjectService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapBaseDnExistsRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapBaseDnExistsResponseTransformer;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapBaseDnValidatorService extends LdapObjectService<LdapBaseDnObject> {

    private static final Logger logger = LoggerFactory.getLogger(OpenLdapBaseDnValidatorService.class);
    private final DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    @Autowired
    public OpenLdapBaseDnValidatorService(
            DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil) {
        super(new OpenLdapBaseDnExistsRequestTransformer(), new OpenLdapBaseDnExistsResponseTransformer());
        this.directoryConfigurationTransformerUtil = directoryConfigurationTransformerUtil;
    }

    public Boolean baseDnExists(@Valid DirectoryConfiguration directoryConfiguration) {
        // The cast on the next line requires an OpenLdapDirectoryConfiguration and runs outside
        // the try, so a ClassCastException propagates instead of producing false.
        com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration datastoreDirectoryConfiguration = directoryConfigurationTransformerUtil.getDirectoryConfig(directoryConfiguration.getDirectoryConfiguration());
        OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) datastoreDirectoryConfiguration;
        String searchDN = openLdapDirectoryConfiguration.getBaseDN();
        try {
            // 0 is the value of SearchControls.OBJECT_SCOPE, in the position where the sibling
            // services pass SearchControls.SUBTREE_SCOPE.
            List<LdapBaseDnObject> ldapObjectsList = getLdapObjects(searchDN, 0,
                    datastoreDirectoryConfiguration);
            // True only when an entry came back and the first entry's DN equals searchDN ignoring
            // case; e.g. "dc=example,dc=com" against "DC=Example,DC=com" gives true. An empty list
            // short-circuits to false before index 0 is read.
            return !ldapObjectsList.isEmpty() && searchDN.equalsIgnoreCase(ldapObjectsList.get(0).getDistinguishedName());
        } catch (Exception e) {
            // Any exception is logged by message only and falls through to false, so a failed
            // query and a missing DN look the same to callers.
            logger.error(e.getMessage());
        }
        return false;
    }

}
