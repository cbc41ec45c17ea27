/*
 * Builds the attribute map and search filter for user searches that may carry a caller-supplied
 * filter. The map takes the interface's minimal set, then adds primaryGroupID and every configured
 * user attribute, each mapped to false.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom user filtering request transformer
 */
public class CustomFilterUserRequestTransformer implements CustomFilterRequestTransformer<LdapUser> {

    private static final Logger logger = LoggerFactory.getLogger(CustomFilterUserRequestTransformer.class);
    private static final String DEFAULT_FILTER = "(&(objectClass=user)(objectCategory=person))";

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        Map<String, Boolean> inheritedAttributes = minimalAttributes(ldapDirectoryConfiguration);
        inheritedAttributes.put(LdapUser.DefaultFields.primaryGroupID.name(), false);

        LdapConfigurable ldapConfig = (LdapConfigurable)ldapDirectoryConfiguration;
        // This cast and loop need a configuration implementing LdapConfigurable, else
        // ClassCastException; a name already present just keeps false.
        for (String requiredUserAttr : ldapConfig.getUserAttributes()) {
            inheritedAttributes.put(requiredUserAttr, false);
        }
        logger.debug("LdapUser attributes to fetch from AD: {} ", inheritedAttributes);
        return inheritedAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, @Nullable String customSearchFilter) {
        // Null and "" both give DEFAULT_FILTER, while a blank such as " " is not empty and is
        // returned unchanged.
        return StringUtils.isEmpty(customSearchFilter) ? DEFAULT_FILTER : customSearchFilter;
    }
}
