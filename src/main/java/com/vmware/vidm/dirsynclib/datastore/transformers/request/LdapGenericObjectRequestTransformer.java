/*
 * Turns a dynamic search request into the two inputs of an Active Directory search: a map from
 * attribute name to whether it is fetched with pagination, and an LDAP filter string.
 * requiredAttributesWithPaginationOption starts from minimalAttributes, adds each requested
 * attribute and then forces objectGUID in. searchFilter AND-s together three parts: an
 * object-class clause, an OR of identifier matches and an optional OR of operator comparisons.
 * Every value goes through escapeFilterValue. Neither method keeps state between calls.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class LdapGenericObjectRequestTransformer implements DynamicRequestTransformer<LdapObject> {
	
	private static final Logger logger = LoggerFactory.getLogger(LdapGenericObjectRequestTransformer.class);

    /**
     * Used for the category USER, and matches entries that are both of class user and of category
     * person.
     */
    public static final String USER_FILTER = "(&(objectClass=user)(objectCategory=person))";

	@Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(
            DirectoryConfiguration ldapDirectoryConfiguration, DynamicSearchObjectData dynamicSearchObjectData) {

        Map<String, Boolean> inheritedAttributes = minimalAttributes(ldapDirectoryConfiguration);

        for (String requiredUserAttr : dynamicSearchObjectData.getRequiredAttributes()) {
            // The flag is true only when the attribute is also in the paginated list. A repeated
            // name just rewrites its key.
            inheritedAttributes.put(requiredUserAttr, dynamicSearchObjectData.getPaginatedAttributes().contains(requiredUserAttr));
        }
        // Set after the loop so objectGUID is always requested unpaginated, even if it was also
        // listed as paginated.
        inheritedAttributes.put(LdapObject.DefaultFields.objectGUID.name(), false);
        logger.debug("LdapObject attributes to fetch from AD: {} ", inheritedAttributes);
        return inheritedAttributes;
    }

    /**
     * Builds LDAP filter from input params and standard attributes to find objects whose searchByAttributeName is one of the object identifiers <br>
     * In form of (&(&(objectClass=user)(objectCategory=person))(|(searchByAttributeName=identifier0)(searchByAttributeName=identifier1)))
     * Returns null when there are no object identifiers.
     */
    @Nullable
    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration,
            DynamicSearchObjectData dynamicSearchObjectData) {
        if (CollectionUtils.isEmpty(dynamicSearchObjectData.getObjectIdentifiers())) {
            return null;
        }

        StringBuilder filter = new StringBuilder();
        //3. (&(&(objectClass=user)(objectCategory=person))...)
        filter.append("(&");

        // Two or more categories are OR-ed and a single one stands alone. For example, [USER,
        // group] gives (|(&(objectClass=user)(objectCategory=person))(objectClass=group)).
        if(dynamicSearchObjectData.getObjectCategories().size() > 1)
            filter.append("(|");

        for(String objectCategory: dynamicSearchObjectData.getObjectCategories()) {
            // Matched case-insensitively, so user also maps to USER_FILTER. Any other category
            // becomes (objectClass=<category>) as given.
            if(objectCategory.equalsIgnoreCase("USER")) {
                filter.append(USER_FILTER);
            } else {
                filter.append("(objectClass=" + objectCategory);
                filter.append(")");
            }
        }

        if(dynamicSearchObjectData.getObjectCategories().size() > 1)
            filter.append(")");

        //2. (|(searchByAttributeName=externalId1)(searchByAttributeName=externalId2))
        if(dynamicSearchObjectData.getObjectIdentifiers().size() > 1)
            filter.append("(|");
        // Example: attribute cn with identifiers [a, b] gives (|(cn=a)(cn=b)), while a single
        // identifier gives (cn=a) with no OR wrapper.
        for (String attributeValue : dynamicSearchObjectData.getObjectIdentifiers()) {
            filter.append(String.format("(%s=%s)", dynamicSearchObjectData.getSearchByAttributeName(), escapeFilterValue(attributeValue)));
        }
        if(dynamicSearchObjectData.getObjectIdentifiers().size() > 1)
            filter.append(")");

        // Added only when the map has entries and an operation is set. Each entry becomes key,
        // operation, value in parentheses, all OR-ed even when there is a single entry. For
        // example, key whenChanged, operation >= and value 1 give (|(whenChanged>=1)).
        if(dynamicSearchObjectData.getAttributeNameToObjectIdentifier().size() >= 1 && null != dynamicSearchObjectData.getOperation())
        {
            filter.append("(|");

            for (Map.Entry<String, String> attributeNameToObjectIdentifier : dynamicSearchObjectData.getAttributeNameToObjectIdentifier().entrySet()) {
                filter.append(String.format("(%s%s%s)", attributeNameToObjectIdentifier.getKey(),dynamicSearchObjectData.getOperation(), escapeFilterValue(attributeNameToObjectIdentifier.getValue())));
            }
            filter.append(")");
        }
        //1. complete: (&(&(objectClass=user)(objectCategory=person))(|(searchByAttributeName=externalId1)(searchByAttributeName=externalId2)))
        filter.append(")");

        logger.info("Result ldap filter: {} ", filter);
        return filter.toString();
    }

    /**
     * Replaces (, ), * and NUL with backslash hex escapes, so a(b)* becomes a\28b\29\2a. Other
     * characters pass through, and null yields null.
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
