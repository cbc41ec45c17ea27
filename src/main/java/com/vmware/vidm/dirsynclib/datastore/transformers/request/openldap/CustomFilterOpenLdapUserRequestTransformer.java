/*
 * Builds OpenLDAP user searches. The attribute map holds five names read from the OpenLDAP
 * configuration plus every configured user attribute, each flagged false for pagination. The
 * filter is the caller's custom one, or the configured user object filter when none is given.
 * requiredAttributesWithPaginationOption builds the base map in getInheritedAttributesMap and then
 * lets the initializer method add to it. The configuration must be an
 * OpenLdapDirectoryConfiguration that also implements LdapConfigurable, or the casts throw
 * ClassCastException.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.CustomFilterRequestTransformer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFilterOpenLdapUserRequestTransformer implements CustomFilterRequestTransformer<LdapUser> {

	private static final Logger logger = LoggerFactory.getLogger(CustomFilterOpenLdapUserRequestTransformer.class);

	@Override
	public Map<String, Boolean> requiredAttributesWithPaginationOption(
			DirectoryConfiguration ldapDirectoryConfiguration) {
		OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
		Map<String, Boolean> inheritedAttributes = getInheritedAttributesMap(openLdapDirectoryConfiguration);
		initializeRequiredAttributesToFalseFromDirectoryConfiguration((LdapConfigurable) ldapDirectoryConfiguration,
				inheritedAttributes);
		logger.debug("LdapUser attributes to fetch from AD: {} ", inheritedAttributes);
		return inheritedAttributes;
	}

	private void initializeRequiredAttributesToFalseFromDirectoryConfiguration(
			LdapConfigurable ldapDirectoryConfiguration, Map<String, Boolean> inheritedAttributes) {
		LdapConfigurable ldapConfig = ldapDirectoryConfiguration;

		for (String requiredUserAttr : ldapConfig.getUserAttributes()) {
			// Uses put, so a user attribute equal to one of the five base names keeps its single
			// key, still set to false.
			inheritedAttributes.put(requiredUserAttr, Boolean.FALSE);
		}
	}

	private Map<String, Boolean> getInheritedAttributesMap(
			OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration) {
		// A fresh HashMap on each call; if two configuration getters return the same name, they
		// collapse into one entry.
		Map<String, Boolean> inheritedAttributes = new HashMap<>();
		
		inheritedAttributes.put(openLdapDirectoryConfiguration.getCanonicalNameAttribute(), Boolean.FALSE);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getMembershipAttribute(), Boolean.FALSE);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getUniquelyIdentifiableAttributeForUser(), Boolean.FALSE);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getObjectUuidAttribute(), Boolean.FALSE);
		inheritedAttributes.put(openLdapDirectoryConfiguration.getUserSearchAttribute(), Boolean.FALSE);
		
		return inheritedAttributes;
	}


	@Override
	public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration, String customSearchFilter) {
		// Only null falls back to the configured filter; an empty string is returned as given.
		if (customSearchFilter == null) {
			OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
			return openLdapDirectoryConfiguration.getUserObjectQueryFilter();
		} else {
			return customSearchFilter;
		}
	}

}
