/*
 * Contract for OpenLDAP searches driven by OpenLdapDynamicSearchObjectData, where implementations
 * produce the attribute-to-pagination map and the filter for one request. The default
 * minimalAttributes returns a new mutable map holding objectClass and the configured external ID
 * attribute, both false, for implementations to extend. It needs a configuration implementing
 * OpenLdapConfigurable.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.HashMap;
import java.util.Map;

public interface OpenLdapDynamicRequestTransformer<T> {

	Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration,
			OpenLdapDynamicSearchObjectData dynamicSearchObjectData);

	String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration,
			OpenLdapDynamicSearchObjectData dynamicSearchObjectData);

	default Map<String, Boolean> minimalAttributes(DirectoryConfiguration ldapDirectoryConfiguration) {
		Map<String, Boolean> minimalAttributes = new HashMap<>();
		minimalAttributes.put(LdapObject.DefaultFields.objectClass.name(), false);
		OpenLdapConfigurable ldapConfig = (OpenLdapConfigurable) ldapDirectoryConfiguration;
		minimalAttributes.put(ldapConfig.getExternalIdAttributeName(), false);
		return minimalAttributes;
	}
}
