/*
 * Describes an OpenLDAP group search. Its filter is the group object filter from the
 * OpenLdapDirectoryConfiguration, and its attributes are five names read from the same
 * configuration, all unpaginated. The parent class's attribute map is not used, and a fresh map is
 * built on each call. Both methods cast the configuration and throw ClassCastException for any
 * other type.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.AbstractRequestTransformer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLdapGroupRequestTransformer extends AbstractRequestTransformer<LdapGroup> {

	private static final Logger logger = LoggerFactory.getLogger(OpenLdapGroupRequestTransformer.class);

	@Override
	public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
		OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
		return openLdapDirectoryConfiguration.getGroupObjectQueryFilter();
	}

	@Override
	public Map<String, Boolean> requiredAttributesWithPaginationOption(
			DirectoryConfiguration ldapDirectoryConfiguration) {
		OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
		Map<String, Boolean> inheritedAttributes = new HashMap<>();
		
		inheritedAttributes.put(openLdapDirectoryConfiguration.getCanonicalNameAttribute(), false);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getMembershipAttribute(), false);
		// Uses the group-specific identifier and search attribute getters rather than the user
		// ones. Two getters returning the same name collapse into one key.
		inheritedAttributes.put(openLdapDirectoryConfiguration.getUniquelyIdentifiableAttributeForGroup(), false);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getObjectUuidAttribute(), false);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getGroupSearchAttribute(), false);			

		logger.debug("Ldap group attributes to fetch from AD: {} ", inheritedAttributes);
		return inheritedAttributes;
	}

}
