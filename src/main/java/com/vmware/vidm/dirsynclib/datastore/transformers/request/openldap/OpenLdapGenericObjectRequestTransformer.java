/*
 * Turns an OpenLDAP dynamic search request into an attribute map and a filter. The map is
 * minimalAttributes plus every requested attribute, all flagged false, so paginatedAttributes is
 * never consulted. The filter AND-s three parts: an OR of the raw category filters, matches of
 * every search attribute against every identifier, and an optional OR of operator comparisons.
 * Values are escaped with escapeFilterValue.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class OpenLdapGenericObjectRequestTransformer
		implements OpenLdapDynamicRequestTransformer<LdapObject> {

	private static final Logger logger = LoggerFactory.getLogger(OpenLdapGenericObjectRequestTransformer.class);

	@Override
	public Map<String, Boolean> requiredAttributesWithPaginationOption(
			DirectoryConfiguration directoryConfiguration, OpenLdapDynamicSearchObjectData dynamicSearchObjectData) {

		Map<String, Boolean> inheritedAttributes = minimalAttributes(directoryConfiguration);

		for (String requiredAttributes : dynamicSearchObjectData.getRequiredAttributes()) {
			inheritedAttributes.put(requiredAttributes, false);
		}
		logger.debug("Open LdapObject attributes to fetch from AD: {} ", inheritedAttributes);
		return inheritedAttributes;
	}

	@Override
	public String searchFilter(DirectoryConfiguration directoryConfiguration,
			OpenLdapDynamicSearchObjectData dynamicSearchObjectData) {
		if (CollectionUtils.isEmpty(dynamicSearchObjectData.getObjectIdentifiers())) {
			return null;
		}

		StringBuilder filter = new StringBuilder();

		filter.append("(&(|");
		// Categories are appended verbatim, so each must already be a full filter such as
		// (objectClass=person). Even a single category is wrapped in (|...).
		for (String objectCategory : dynamicSearchObjectData.getObjectCategories()) {
			filter.append(objectCategory);
		}
		filter.append(")");

		// The OR wrapper is needed whenever the cross product below yields more than one clause,
		// meaning more than one identifier or more than one attribute name.
		if (dynamicSearchObjectData.getObjectIdentifiers().size() > 1
				|| dynamicSearchObjectData.getSearchByAttributeNames().size() > 1) {
			filter.append("(|");
		}
		appendSearchByQuery(filter, dynamicSearchObjectData.getSearchByAttributeNames(),
				dynamicSearchObjectData.getObjectIdentifiers());
		if (dynamicSearchObjectData.getObjectIdentifiers().size() > 1
				|| dynamicSearchObjectData.getSearchByAttributeNames().size() > 1) {
			filter.append(")");
		}
		// Each entry becomes key, operation, value in parentheses, and all are OR-ed. With no
		// entries this part is left out.
		if (dynamicSearchObjectData.getAttributeNameToObjectIdentifier().size() >= 1) {
			filter.append("(|");
			for (Map.Entry<String, String> attributeNameToObjectIdentifier : dynamicSearchObjectData.getAttributeNameToObjectIdentifier().entrySet()) {
				filter.append(String.format("(%s%s%s)", attributeNameToObjectIdentifier.getKey(),
						dynamicSearchObjectData.getOperation(), escapeFilterValue(attributeNameToObjectIdentifier.getValue())));
			}
			filter.append(")");
		}
		// Example: categories [(objectClass=person)], attributes [uid, mail] and identifiers [a]
		// give (&(|(objectClass=person))(|(uid=a)(mail=a))).
		filter.append(")");

		logger.info("Result open ldap filter: {} ", filter);
		return filter.toString();
	}

	private void appendSearchByQuery(StringBuilder baseBuilder, List<String> searchByAttributeNames,
			List<String> identifiers) {
		// Attribute names form the outer loop, so clauses are grouped by attribute: [uid, mail]
		// with [a, b] gives (uid=a)(uid=b)(mail=a)(mail=b).
		for (String searchByAttributeName : searchByAttributeNames) {
			for (String identifier : identifiers) {
				baseBuilder.append(String.format("(%s=%s)", searchByAttributeName, escapeFilterValue(identifier)));
			}
		}
	}

	/**
	 * Replaces (, ), * and NUL with backslash hex escapes, and passes other characters and null
	 * through unchanged.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '*': escaped.append("\\2a"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
