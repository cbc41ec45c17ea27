package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic LDAP request transformer interface
 * @param <T>
 */
public interface DynamicRequestTransformer<T> {

    /**
     * To fetch all required attributes
     * @param ldapDirectoryConfiguration
     * @param searchObjectData
     * @return all the attributes present in LDAP Directory
     */
    Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration, DynamicSearchObjectData  searchObjectData);

    /**
     * TO get the filters associated with the search token provided
     * @param ldapDirectoryConfiguration
     * @param searchObjectData
     * @return LDAP search filter
     */
    String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, DynamicSearchObjectData  searchObjectData);


    /**
     * To get the required attributes from the LDAP Directory
     * @param ldapDirectoryConfiguration
     * @return all the required attributes in LDAP Directory
     * */
    default Map<String, Boolean> minimalAttributes(DirectoryConfiguration ldapDirectoryConfiguration) {
        // This default ignores DynamicSearchObjectData. It always yields objectClass,
        // distinguishedName and the configured external id attribute, all with value false, in a
        // new mutable map.
        Map<String, Boolean> minimalAttributes = new HashMap<>();
        minimalAttributes.put(LdapObject.DefaultFields.objectClass.name(), false);
        minimalAttributes.put(LdapObject.DefaultFields.distinguishedName.name(), false);
        // This cast throws ClassCastException when the configuration is not LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable)ldapDirectoryConfiguration;
        minimalAttributes.put(ldapConfig.getExternalIdAttributeName(), false);
        return minimalAttributes;
    }
}
