/*
 * Maps an internal user to a generic SCIM 2.0 user resource, spreading its attributes across the
 * core user schema, the enterprise extension and a custom ws1b user extension. convert sets
 * userName, displayName and externalId on a typed UserResource and switches to the generic form.
 * It then routes each attribute by the schema URN in its SCIM name and writes the domain and id
 * fields. A set of schema URNs is passed through the attribute helpers, so the enterprise URN is
 * declared only when an enterprise attribute was seen, and the set is applied last.
 */
package com.vmware.vidm.usergroup.provisioning.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Scim20InternalUserMapper {

    private static final Logger log = LoggerFactory.getLogger(Scim20InternalUserMapper.class);

    /**
     * The injected JSON mapper turns lists of multi-valued entries and addresses into JSON arrays
     * for the generic resource.
     */
    private final ObjectMapper objectMapper;

    @Autowired
    public Scim20InternalUserMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public GenericScimResource convert(User user) {
        UserResource userResource = new UserResource();
        userResource.setUserName(user.getUsername());
        userResource.setDisplayName(user.getDisplayName());
        userResource.setExternalId(user.getExternalId());

        GenericScimResource userGenericScimResource = userResource.asGenericScimResource();

        // The set collapses duplicate URNs but does not keep their order. Unlike for groups, the
        // ws1b extension URN is always declared for users, even when no extension value is
        // written.
        Set<String> schemaUrnsToAppend = new HashSet<>();
        List<String> originalUrns = userGenericScimResource.getSchemaUrns();
        // Guards against a null URN list from the generic resource before copying it.
        if (originalUrns != null) {
            schemaUrnsToAppend.addAll(originalUrns);
        }
        schemaUrnsToAppend.add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User");
        try {
            // Attributes are applied before the domain and id fields, so an attribute whose SCIM
            // name matches one of those extension paths is overwritten by the user's own value.
            if (Objects.nonNull(user.getAttributes())) {
                for (UserAttribute attribute : user.getAttributes()) {
                    setAttributesOnResource(userGenericScimResource, attribute, schemaUrnsToAppend);
                }
            }

            if (StringUtils.isNotBlank(user.getDomain())) {
                userGenericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain",
                        JsonNodeFactory.instance.textNode(user.getDomain()));
            }

            if (user.getId() != null) {
                userGenericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:idFromBroker",
                        JsonNodeFactory.instance.textNode(user.getId().toString()));
            }

            if (user.getDirectoryId() != null) {
                userGenericScimResource.replaceValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:directoryUuid",
                                                     JsonNodeFactory.instance.textNode(
                                                             user.getDirectoryId().toString()));
            }

            // Schemas are set only after the loop, because attribute mapping may have added the
            // enterprise URN to the set.
            userGenericScimResource.setSchemaUrns(schemaUrnsToAppend);
            return userGenericScimResource;
        } catch (ScimException e) {
            // The ScimException is logged with the user and tenant ids and replaced by the generic
            // mapping exception.
            log.error("Failed to map user to scim resource. user:{}, tenant: {}", user.getId(), user.getTenantId(), e);
            throw Scim20MappingException.failedMapping();
        }
    }


    /**
     * Expects the attribute to have a non-null definition that carries a SCIM name.
     */
    private void setAttributesOnResource(GenericScimResource genericScimResource,
                                         UserAttribute attribute,
                                         Set<String> schemaUrnsToAppend)
            throws ScimException {
        AttributeDefinition userAttributeDefinition = attribute.getUserAttributeDefinition();

        // Takes everything before the last colon as the schema; for example
        // 'urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:department' gives the
        // enterprise URN. Dotted sub-attributes such as name.givenName contain no colon, so they
        // stay with the core URN. A name with no colon is returned whole and matches neither
        // schema.
        String schemaUrn = StringUtils.substringBeforeLast(userAttributeDefinition.getScimAttributeName(), ":");
        if (schemaUrn.equals("urn:ietf:params:scim:schemas:core:2.0:User")) {
            mapUserAttributeToCoreSchema(genericScimResource, attribute, userAttributeDefinition);
        } else if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")) {
            // The enterprise URN is declared as soon as any enterprise attribute appears, even one
            // that the enterprise switch then ignores.
            schemaUrnsToAppend.add("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
            mapUserAttributeToEnterpriseSchema(genericScimResource, attribute, userAttributeDefinition);
        } else if (!userAttributeDefinition.isMultiValued()) {
            // Attributes from any other schema are written as text under their full SCIM name, but
            // only for single-valued definitions; multi-valued ones are dropped.
            genericScimResource.replaceValue(userAttributeDefinition.getScimAttributeName(),
                                             JsonNodeFactory.instance.textNode(
                                                     attribute.getSingleValue().orElse(null)));
        }
    }

    private void mapUserAttributeToCoreSchema(GenericScimResource genericScimResource,
                                              UserAttribute attribute,
                                              AttributeDefinition userAttributeDefinition) throws ScimException {
        String scimAttrName =
                StringUtils.removeStart(userAttributeDefinition.getScimAttributeName(),
                                        "urn:ietf:params:scim:schemas:core:2.0:User:");
        switch (scimAttrName) {
            case "emails":
            case "phoneNumbers":
            case "photos":
            case "ims":
                // Each value becomes an object with primary, type and value fields, named after
                // the getters of ScimMultiValueAttribute; an absent primary or type becomes null.
                List<ScimMultiValueAttribute> multiValAttributes = attribute.getValues()
                        .stream()
                        .map(attributeValue -> new ScimMultiValueAttribute(
                                attributeValue.getPrimary().orElse(null),
                                attributeValue.getType().orElse(null),
                                attributeValue.getValue())).collect(Collectors.toList());
                // valueToTree of a list yields a JSON array, and the cast relies on that.
                ArrayNode multiValArrayNode = (ArrayNode) objectMapper.valueToTree(multiValAttributes);

                // addValues appends to any array already at the path instead of replacing it.
                genericScimResource.addValues(scimAttrName, multiValArrayNode);
                break;
            case "title":
            case "nickName":
            case "profileUrl":
            case "name.givenName":
            case "name.middleName":
            case "name.familyName":
                // Dotted names such as name.givenName address a sub-attribute of the complex name
                // attribute.
                genericScimResource.replaceValue(scimAttrName,
                                                 attribute.getSingleValue().orElse(null));
                break;
            case "active":
                // Boolean.parseBoolean gives true only for 'true' in any letter case, so 'yes' or
                // '1' map to false; a missing value gives null.
                genericScimResource.replaceValue(scimAttrName,
                                                 attribute.getSingleValue().map(Boolean::parseBoolean).orElse(null));
                break;
            case "addresses":
                List<Address> addresses = attribute.getValues()
                        .stream()
                        .map(this::toAddress)
                        .collect(Collectors.toList());
                // Addresses follow the same list-to-array path as emails, using the library
                // Address type for the field names.
                ArrayNode addressesArray = (ArrayNode) objectMapper.valueToTree(addresses);
                genericScimResource.addValues(scimAttrName, addressesArray);
                break;
            // Any other core name, such as userName, is ignored here; userName comes only from
            // user.getUsername().
            default:
                return;
        }
    }

    private void mapUserAttributeToEnterpriseSchema(GenericScimResource userResource,
                                                    UserAttribute attribute,
                                                    AttributeDefinition userAttributeDefinition) throws ScimException {
        String scimAttrName =
                StringUtils.removeStart(userAttributeDefinition.getScimAttributeName(),
                                        "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:");
        Optional<String> attributeOptionalValue = attribute.getSingleValue();
        switch (scimAttrName) {
            case "employeeNumber":
            case "organization":
            case "costCenter":
            case "division":
            case "department":
            case "manager.value":
                // Enterprise values are written as text under the full URN path, while core values
                // use the short name; manager.value sets the value sub-attribute of manager.
                userResource.replaceValue(userAttributeDefinition.getScimAttributeName(),
                                          JsonNodeFactory.instance.textNode(attributeOptionalValue.orElse(null)));
                break;
            default:
                break;
        }
    }

    /**
     * Copies primary and type from the value, and each address part from the sub-attribute of the
     * same name; for example the 'locality' sub-attribute becomes locality.
     */
    private Address toAddress(AttributeValue attributeValue) {
        return new Address()
                .setPrimary(attributeValue.getPrimary().orElse(null))
                .setType(attributeValue.getType().orElse(null))
                .setFormatted(attributeValue.getSubAttributeValue("formatted"))
                .setStreetAddress(
                        attributeValue.getSubAttributeValue("streetAddress"))
                .setLocality(attributeValue.getSubAttributeValue("locality"))
                .setRegion(attributeValue.getSubAttributeValue("region"))
                .setPostalCode(
                        attributeValue.getSubAttributeValue("postalCode"))
                .setCountry(attributeValue.getSubAttributeValue("country"));
    }

    /**
     * Reads the wall-clock value as UTC, so the resulting instant does not depend on the JVM's
     * zone, while the Calendar itself uses the default zone and locale. Null input gives null.
     */
    protected static Calendar fromLocalDateTime(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(localDateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli());
        return calendar;
    }

    /**
     * Serialized through its getters into primary, type and value fields; ignoreUnknown only
     * matters when reading JSON back into this class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ScimMultiValueAttribute {

        private final Boolean primary;
        private final String type;
        private final String value;

        public ScimMultiValueAttribute(Boolean primary, String type, String value) {
            this.primary = primary;
            this.type = type;
            this.value = value;
        }

        public Boolean getPrimary() {
            return primary;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
