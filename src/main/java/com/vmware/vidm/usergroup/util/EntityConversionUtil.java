/*
 * Flattens users into string maps so that changes can be detected, and turns attribute values into
 * strings. hasUserChanged builds one map per user from its core fields plus its attributes, then
 * compares the two maps. Attribute keys are the last segment of the SCIM attribute name. A
 * multi-valued attribute becomes a JSON array of per-value maps, written by a Jackson mapper that
 * can handle Optional and java.time types.
 */
package com.vmware.vidm.usergroup.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class EntityConversionUtil {

    private static final String DOMAIN_DEFAULTED = "domainDefaulted";

    /**
     * One shared mapper instance is used; Jackson's ObjectMapper can be shared across threads once
     * it is configured.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());
    private static final Logger log = LoggerFactory.getLogger(EntityConversionUtil.class);

    private EntityConversionUtil() {}

    public static boolean hasUserChanged(User existingUser, User userToUpdate) {
        Map<String, String> existingUserValues = new HashMap<>();
        Map<String, String> userToUpdateValues = new HashMap<>();
        existingUserValues.putAll(getUserValues(existingUser));
        // Attributes are added after the core fields, so an attribute whose short name equals a
        // core key such as "userName" overwrites that core value.
        existingUserValues.putAll(getUserAttributes(existingUser.getAttributes()));
        userToUpdateValues.putAll(getUserValues(userToUpdate));
        userToUpdateValues.putAll(getUserAttributes(userToUpdate.getAttributes()));
        // A key that is present on one side and absent on the other counts as a change. A field
        // that is null on both users is absent from both maps and counts as equal.
        return !existingUserValues.equals(userToUpdateValues);
    }

    public static Map<String, String> getUserAttributes(List<UserAttribute> attributes) {
        Map<String, String> attributeMap = new HashMap<>();

        if (!CollectionUtils.isEmpty(attributes)) {
            for (UserAttribute attribute : attributes) {
                AttributeDefinition attributeDefinition = attribute.getUserAttributeDefinition();
                String attributeName = getAttributeName(attributeDefinition);

                // A multi-valued attribute is always added, even as an empty JSON list. A
                // single-valued attribute is added only when its value is present, so an empty
                // value compares the same as a missing attribute.
                if (attributeDefinition.isMultiValued()) {
                    final List<Map<String, String>> subAttributeValues = getSubAttributeValues(attribute);
                    attributeMap.put(attributeName, asString(subAttributeValues));
                } else {
                    final Optional<String> attributeValue = attribute.getSingleValue();
                    attributeValue.ifPresent(attrVal -> attributeMap.put(attributeName, attrVal));
                }
            }
        }
        return attributeMap;
    }

    public static String asString(Object value) {
        if (value == null) {
            return null;
        }

        // A LocalDateTime is returned in its toString ISO form rather than through the mapper.
        if (value instanceof LocalDateTime) {
            return String.valueOf(value);
        }

        try {
            // Strips the quotes JSON puts around a string value, so the string abc comes out as
            // abc rather than "abc". strip removes every leading and trailing quote character, not
            // just one pair.
            return StringUtils.strip(MAPPER.writeValueAsString(value), "\"");
        } catch(JsonProcessingException e) {
            log.warn("Failed to serialize as json - {}", value, e);
            // If serialization fails, a warning is logged and the value's toString is returned
            // instead.
            return String.valueOf(value);
        }
    }

    private static List<Map<String, String>> getSubAttributeValues(final UserAttribute userAttribute) {
        List<Map<String, String>> attributeList = new ArrayList<>();
        List<AttributeValue> values = userAttribute.getValues();
        if (!CollectionUtils.isEmpty(values)) {
            for (AttributeValue value : values) {
                Map<String, String> subAttrMap = new HashMap<>();

                final Optional<String> type = value.getType();
                type.ifPresent(typeVal -> subAttrMap.put("type", typeVal));

                final Optional<Boolean> primary = value.getPrimary();
                // Stored as the string "true" or "false" so the map stays String-to-String.
                primary.ifPresent(isPrimary -> subAttrMap.put("primary", Boolean.TRUE.equals(isPrimary) ? "true" : "false"));

                // The sub-attribute values are added last, so a sub-attribute named "type" or
                // "primary" overrides the entries above.
                subAttrMap.putAll(value.getSubAttributeValues());
                attributeList.add(subAttrMap);
            }
        }
        return attributeList;
    }

    public static String getAttributeName(AttributeDefinition attributeDefinition) {
        // Keeps the text after the last ':', so "a:b:employeeNumber" gives "employeeNumber". A
        // name with no colon is kept whole, since lastIndexOf returns -1 and substring(0) is used.
        return attributeDefinition.getScimAttributeName().substring(attributeDefinition.getScimAttributeName().lastIndexOf(':') + 1);
    }

    private static Map<String, String> getUserValues(User user) {
        Map<String, String> userValues = new HashMap<>();
        if (user.getUsername() != null) {
            userValues.put("userName", user.getUsername());
        }
        if (user.getDisplayName() != null) {
            userValues.put("displayName", user.getDisplayName());
        }
        if (user.getDomain() != null) {
            userValues.put("domain", user.getDomain());
        }
        if (user.getExternalId() != null) {
            userValues.put("externalId", user.getExternalId());
        }
        if (user.getLastLoginTime() != null) {
            userValues.put("lastLoginTime", user.getLastLoginTime().toString());
        }
        // Always added, so the domain-defaulted flag is compared even when every other field is
        // null.
        userValues.put(DOMAIN_DEFAULTED, String.valueOf(user.isDomainDefaulted()));
        return userValues;
    }
}
