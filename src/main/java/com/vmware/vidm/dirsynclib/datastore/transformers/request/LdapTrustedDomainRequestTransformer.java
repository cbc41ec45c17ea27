/*
 * Defines a search for trusted domain entries, requesting their trust direction, trust partner and
 * security identifier without pagination. Neither method reads the configuration, so every call
 * returns an equal fresh map and the same filter.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.google.common.collect.Maps;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapTrustedDomain;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapTrustedDomainRequestTransformer implements RequestTransformer<LdapTrustedDomain> {

    private static final Logger logger = LoggerFactory.getLogger(LdapTrustedDomainRequestTransformer.class);

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        Map<String, Boolean> requiredAttributes = Maps.newHashMap();
        // Attribute names are taken from the LdapTrustedDomain field enum names, so renaming an
        // enum constant changes the attribute requested from the server.
        requiredAttributes.put(LdapTrustedDomain.DefaultFields.trustDirection.name(), false);
        requiredAttributes.put(LdapTrustedDomain.DefaultFields.trustPartner.name(), false);
        requiredAttributes.put(LdapTrustedDomain.DefaultFields.securityIdentifier.name(), false);
        logger.debug("LdapTrustedDomain attributes to fetch from AD: {} ", requiredAttributes);
        return requiredAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        return "(objectClass=trustedDomain)";
    }
}
