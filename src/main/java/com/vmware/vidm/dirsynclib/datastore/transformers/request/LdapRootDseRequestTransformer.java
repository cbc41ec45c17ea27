/*
 * Defines a root DSE search requesting the configuration, root domain and default naming context
 * attributes, each without pagination. Neither method reads the configuration argument, so every
 * call returns the same values.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.google.common.collect.Maps;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapRootDse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapRootDseRequestTransformer implements RequestTransformer<LdapRootDse> {
	
	private static final Logger logger = LoggerFactory.getLogger(LdapRootDseRequestTransformer.class);

	@Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        Map<String, Boolean> requiredAttributes = Maps.newHashMap();
        requiredAttributes.put(LdapRootDse.DefaultFields.configurationNamingContext.name(), false);
        requiredAttributes.put(LdapRootDse.DefaultFields.rootDomainNamingContext.name(), false);
        requiredAttributes.put(LdapRootDse.DefaultFields.defaultNamingContext.name(), false);
        logger.debug("LdapRootDse attributes to fetch from AD: {} ", requiredAttributes);
        return requiredAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        // Matches any entry with an objectclass value, so the filter itself excludes nothing and
        // the search base and scope decide what is returned.
        return "(objectclass=*)";
    }
}
