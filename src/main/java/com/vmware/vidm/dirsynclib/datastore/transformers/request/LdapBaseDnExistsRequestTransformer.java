/*
 * Describes the request that checks a base DN exists, asking only for distinguishedName with a
 * filter that matches any entry.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.google.common.collect.Maps;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ldap Base DN exists request transformer
 */
public class LdapBaseDnExistsRequestTransformer extends AbstractRequestTransformer<LdapBaseDnObject> {

    private static final Logger logger = LoggerFactory.getLogger(LdapBaseDnExistsRequestTransformer.class);

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        // Builds a fresh map instead of extending the inherited minimal set, so objectClass and
        // the external id attribute are not requested and the configuration is never cast to
        // LdapConfigurable.
        Map<String, Boolean> requiredAttributes = Maps.newHashMap();
        requiredAttributes.put(LdapObject.DefaultFields.distinguishedName.name(), false);
        logger.debug("baseDn attributes to fetch from AD: {} ", requiredAttributes);
        return requiredAttributes;
    }

    @Override
    public String   searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        return "(objectclass=*)";
    }
}
