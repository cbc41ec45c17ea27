package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;
import com.vmware.vidm.usergroup.resource.exception.BadResourceAttributeValueFormatException;

import jakarta.validation.ConstraintViolationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JitUserAttributeValidator {
    private static final Logger log = LoggerFactory.getLogger(JitUserAttributeValidator.class);

    private final UserScimPathAndFilterValidator userScimPathAndFilterValidator;

    public JitUserAttributeValidator(final UserScimPathAndFilterValidator userScimPathAndFilterValidator) {
        this.userScimPathAndFilterValidator = userScimPathAndFilterValidator;
    }

    /**
     * Validate and match input user attributes with the defined user attribute alias
     * @param userAttributes User attributes corresponding to defined attribute alias names
     * @param attributeAliasList Attribute aliases mapping user attributes to SCIM attributes
     * @return valid aliases
     */
    public Map<String, String> validateAndMatchUserAttributes(final Map<String, String> userAttributes,
                                                              final List<AttributeAlias> attributeAliasList)
            throws ConstraintViolationException, BadResourceAttributeValueFormatException {
        // Alias lookup is case-insensitive
        final Map<String, AttributeAlias> aliasToScimAttribute = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Collectors.toMap throws IllegalStateException if two aliases share an exact name. Names
        // that differ only in case both pass, and putAll keeps the later one.
        aliasToScimAttribute.putAll(
                attributeAliasList.stream().collect(Collectors.toMap(AttributeAlias::getName, Function.identity())));
        final Map<String, String> normalizedAliasMap = new HashMap<>(userAttributes.size());
        for (final Map.Entry<String, String> attribute : userAttributes.entrySet()) {
            final String attributeName = attribute.getKey();
            // A null key must be skipped, because the case-insensitive TreeMap throws
            // NullPointerException when looking up null.
            if (null == attributeName) {
                continue;
            }
            final String attributeValue = attribute.getValue();
            final AttributeAlias attributeAlias = aliasToScimAttribute.get(attributeName);
            // Attributes with no matching alias are dropped from the result rather than failing
            // the call.
            if (null == attributeAlias) {
                // Do not break request if alias is invalid
                log.debug("Invalid attribute alias: {}, ignoring", attributeName);
                continue;
            }

            final String scimAttributeName = attributeAlias.getAttributeDefinition().getScimAttributeName();
            // Validate attribute name mapped from the alias
            try {
                // Only an unresolvable SCIM attribute name is skipped. A value that fails
                // validation or format checks propagates and fails the whole call.
                userScimPathAndFilterValidator.validateUserAttributeAndValue(scimAttributeName, attributeValue);
            } catch (ScimAttributesConversionException e) {
                log.error("Invalid SCIM attribute name {} for alias: {}", scimAttributeName, attributeName);
                continue;
            }
            // Add valid attribute alias that can be further sync
            // Using attributeAlias.getName() makes sure that we use the correct case-ness of the name.
            normalizedAliasMap.put(attributeAlias.getName(), attributeValue);
        }
        // May be empty when no attribute matches a valid alias.
        return normalizedAliasMap;
    }
}
