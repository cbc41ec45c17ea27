package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom filter request interface
 * @param <T>
 */
public interface CustomFilterRequestTransformer<T> {

    /**
     * To fetch all required attributes
     * @param ldapDirectoryConfiguration
     * @return all required attributes in LDAP Directory
     */
    Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration);

    /**
     * To get the search filter with all LDAP Directory configuration
     * @param ldapDirectoryConfiguration
     * @param customSearchFilter
     * @return search filter with LDAP Directory configuration
     */
    String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, String customSearchFilter);


    /**
     * To get the directory required attributes
     * @param ldapDirectoryConfiguration
     * @return required attributes
     */
    default Map<String, Boolean> minimalAttributes(DirectoryConfiguration ldapDirectoryConfiguration) {
        // This builds the same three entries as AbstractRequestTransformer. A new HashMap is
        // returned each time, so implementations can add their own attributes without affecting
        // later calls.
        Map<String, Boolean> minimalAttributes = new HashMap<>();
        minimalAttributes.put(LdapObject.DefaultFields.objectClass.name(), false);
        minimalAttributes.put(LdapObject.DefaultFields.distinguishedName.name(), false);
        // This cast throws ClassCastException for any configuration that is not LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable)ldapDirectoryConfiguration;
        minimalAttributes.put(ldapConfig.getExternalIdAttributeName(), false);
        return minimalAttributes;
    }
}
