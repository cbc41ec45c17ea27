/*
 * A mixin that settles an object's distinguished name from up to three sources and writes the
 * chosen value back both as the object's DN and under the given attribute.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

public interface DistinguishedNameConfigurer {

    default void setDistinguishedName(LdapObject ldapObject, String dnAttribute, String defaultValue) {

        // The lookup order is the standard distinguishedName attribute, then dnAttribute, then
        // defaultValue, and the first non-null value wins.
        String distinguishedName =
                ldapObject.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name());
        if (distinguishedName == null) {
            distinguishedName = ldapObject.getOneAttributeValue(dnAttribute);
        }
        if (distinguishedName == null) {
            distinguishedName = defaultValue;
        }
        ldapObject.setDistinguishedName(distinguishedName);
        // Writing the value back keeps dnAttribute equal to the DN field.
        ldapObject.setOneAttributeValue(dnAttribute, distinguishedName);
    }

}
