/*
 * Builds the request side of an OpenLDAP user count search by asking for just one attribute and
 * choosing the search filter. A caller-supplied filter takes priority; otherwise the configured
 * user object filter is used. Both methods cast the configuration to the OpenLDAP type, so they
 * expect an OpenLdapDirectoryConfiguration.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.CustomFilterRequestTransformer;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public class OpenLdapUserCountRequestTransformer implements CustomFilterRequestTransformer<LdapUser> {

	@Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        // The cast throws ClassCastException for any other configuration type.
        OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration =
                (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;

        Map<String, Boolean> userAttributes = new HashMap<>();
        // The map holds only this one attribute, flagged false, so each returned entry carries
        // nothing beyond the UUID needed to count it.
        userAttributes.put(openLdapDirectoryConfiguration.getObjectUuidAttribute(), false); // to fetch user count
        return userAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, @Nullable String customSearchFilter) {
        // The cast happens only on this branch, so a non-null custom filter is returned unchanged
        // whatever configuration type was passed.
        if (customSearchFilter == null) {
            OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration =
                    (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
            return openLdapDirectoryConfiguration.getUserObjectQueryFilter();
        } else {
            return customSearchFilter;
        }
    }

}
