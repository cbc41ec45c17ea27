package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.HashMap;
import java.util.Map;

/**
 * To fetch required attribute options based on transfomer type
 * @param <T>
 */
public abstract class AbstractRequestTransformer<T> implements RequestTransformer<T> {

    /**
     * To fetch required attribute options based on transfomer type
     * @param ldapDirectoryConfiguration
     * @return
     */
    @Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        // Subclasses call super and then put their own attributes into the result, so this must
        // return a new, mutable map on every call.
        return minimalAttributes(ldapDirectoryConfiguration);
    }

    /**
     * TO get basic attributes like objectClass, distinguishedName and external id attribute name
     * @param ldapDirectoryConfiguration
     * @return
     */
    private Map<String, Boolean> minimalAttributes(DirectoryConfiguration ldapDirectoryConfiguration) {
        // Every value in the map is false. Because the keys are attribute names, an external id
        // attribute equal to objectClass or distinguishedName collapses into one entry.
        Map<String, Boolean> minimalAttributes = new HashMap<>();
        minimalAttributes.put(LdapObject.DefaultFields.objectClass.name(), false);
        minimalAttributes.put(LdapObject.DefaultFields.distinguishedName.name(), false);
        // This cast throws ClassCastException if the configuration does not implement
        // LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable)ldapDirectoryConfiguration;
        minimalAttributes.put(ldapConfig.getExternalIdAttributeName(), false);
        return minimalAttributes;
    }
}
