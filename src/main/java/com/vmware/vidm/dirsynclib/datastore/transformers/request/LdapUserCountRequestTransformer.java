/*
 * Supplies a user search whose filter is the caller's custom filter returned unchanged, null
 * included. Its attributes are only the minimal set from minimalAttributes, so no configured user
 * attributes are fetched.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;

import java.util.Map;

public class LdapUserCountRequestTransformer implements CustomFilterRequestTransformer<LdapUser> {

    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        return minimalAttributes(ldapDirectoryConfiguration);
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, String customSearchFilter) {
        return customSearchFilter;
    }
}
