/*
 * Describes the request for crossRef entries: the filter keeps only those that carry a nETBIOSName
 * value, and the attribute map adds dnsRoot, nCName and nETBIOSName to the inherited set.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ldap Cross reference request transfomer
 */
public class LdapCrossRefRequestTransformer extends AbstractRequestTransformer<LdapCrossRef> {

    private static final Logger logger = LoggerFactory.getLogger(LdapCrossRefRequestTransformer.class);

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        // The inherited map is a new HashMap with objectClass, distinguishedName and the external
        // id attribute; its cast to LdapConfigurable throws ClassCastException for other
        // configurations.
        Map<String, Boolean> inheritedAttributes = super.requiredAttributesWithPaginationOption(ldapDirectoryConfiguration);
        inheritedAttributes.put(LdapCrossRef.DefaultFields.dnsRoot.name(), false);
        inheritedAttributes.put(LdapCrossRef.DefaultFields.nCName.name(), false);
        inheritedAttributes.put(LdapCrossRef.DefaultFields.nETBIOSName.name(), false);
        logger.debug("LdapCrossRef attributes to fetch from AD: {} ", inheritedAttributes);
        return inheritedAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        return "(&(objectClass=crossRef)(nETBIOSName=*))";
    }
}
