/*
 * Describes the request for a domain object, fetching only objectSid with a filter that matches
 * any entry.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.google.common.collect.Maps;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapDomain;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ldap Domain request transformer
 */
public class LdapDomainRequestTransformer implements RequestTransformer<LdapDomain> {

    private static final Logger logger = LoggerFactory.getLogger(LdapDomainRequestTransformer.class);

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        // Implements RequestTransformer directly, so distinguishedName, objectClass and the
        // external id attribute are not requested, and the configuration argument is not read.
        Map<String, Boolean> requiredAttributes = Maps.newHashMap();
        requiredAttributes.put(LdapDomain.DefaultFields.objectSid.name(), false);
        logger.debug("LdapDomainObject attributes to fetch from AD: {} ", requiredAttributes);
        return requiredAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        return "(objectClass=*)";
    }
}
