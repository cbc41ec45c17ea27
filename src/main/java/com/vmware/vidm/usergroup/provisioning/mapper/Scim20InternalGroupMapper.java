/*
 * Maps an internal group to a generic SCIM 2.0 group resource, combining core fields,
 * per-attribute values and a custom ws1b group extension. convert fills displayName and externalId
 * on a typed GroupResource, switches to the generic form, and then writes attribute values and
 * extension fields in order. Each later replaceValue overwrites the same path, so explicit group
 * fields win over attribute values aimed at them. Any ScimException is logged and rethrown as a
 * mapping exception.
 */
package com.vmware.vidm.usergroup.provisioning.mapper;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.GroupResource;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Scim20InternalGroupMapper {

    private static final Logger log = LoggerFactory.getLogger(Scim20InternalGroupMapper.class);

    public GenericScimResource convert(Group group) {
        GroupResource groupResource = new GroupResource();
        // The new resource has no display name yet, so this falls back to the group name; a core
        // displayName attribute applied below can still replace it.
        groupResource.setDisplayName(constructGroupDisplayName(group, groupResource));
        groupResource.setExternalId(group.getExternalId());

        GenericScimResource genericScimResource = groupResource.asGenericScimResource();
        try {
            // A null attribute collection is skipped rather than treated as an error.
            if (Objects.nonNull(group.getAttributes())) {
                for (GroupAttribute attribute : group.getAttributes()) {
                    setAttributesOnResource(genericScimResource, attribute);
                }
            }

            // Tracks whether any extension value was written, because the extension schema URN is
            // declared only then; groups with none of these fields keep just the core schema. For
            // example, a blank domain, a null id and an empty description with a set directory id
            // still turns the flag on.
            boolean hasWorkSpaceSchema = false;
            if (StringUtils.isNotBlank(group.getDomain())) {
                hasWorkSpaceSchema = true;
                genericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain",
                        JsonNodeFactory.instance.textNode(group.getDomain()));
            }

            if (group.getId() != null) {
                hasWorkSpaceSchema = true;
                genericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:idFromBroker",
                        JsonNodeFactory.instance.textNode(group.getId().toString()));
            }

            if (group.getDirectoryId() != null) {
                hasWorkSpaceSchema = true;
                genericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:directoryUuid",
                        JsonNodeFactory.instance.textNode(group.getDirectoryId().toString()));
            }

            if (StringUtils.isNotBlank(group.getDescription())) {
                hasWorkSpaceSchema = true;
                genericScimResource.replaceValue(
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:description",
                        JsonNodeFactory.instance.textNode(group.getDescription()));
            }

            // distinct keeps the extension URN listed once even if it was already present.
            if (hasWorkSpaceSchema) {
                List<String> schemaUrns = genericScimResource.getSchemaUrns();
                schemaUrns.add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group");
                genericScimResource.setSchemaUrns(schemaUrns.stream().distinct().collect(Collectors.toList()));
            }


            return genericScimResource;
        } catch (ScimException e) {
            log.error("Failed to map group to scim resource. group:{}, tenant: {}", group.getId(), group.getTenantId(), e);
            throw Scim20MappingException.failedMapping();
        }
    }

    private String constructGroupDisplayName(Group group, GroupResource groupResource) {
        return Optional.ofNullable(groupResource.getDisplayName()).filter(StringUtils::isNotBlank)
                .orElse(group.getName());
    }

    /**
     * Expects a non-null attribute definition. Core group names go to the core mapper; other names
     * are written as a text node under their full SCIM name, and only when single-valued, so
     * multi-valued non-core attributes are dropped.
     */
    private void setAttributesOnResource(GenericScimResource genericScimResource, GroupAttribute attribute)
            throws ScimException {
        AttributeDefinition groupAttributeDefinition = attribute.getAttributeDefinition();

        if (groupAttributeDefinition.getScimAttributeName()
                .startsWith("urn:ietf:params:scim:schemas:core:2.0:Group")) {
            mapGroupAttributeToCoreSchema(genericScimResource, attribute, groupAttributeDefinition);
        } else if (!groupAttributeDefinition.isMultiValued()) {
            genericScimResource.replaceValue(groupAttributeDefinition.getScimAttributeName(),
                    JsonNodeFactory.instance.textNode(attribute.getValue()));
        }
    }

    private void mapGroupAttributeToCoreSchema(GenericScimResource genericScimResource,
                                               GroupAttribute attribute,
                                               AttributeDefinition groupAttributeDefinition) throws ScimException {
        // Strips the core prefix and its colon; for example
        // 'urn:ietf:params:scim:schemas:core:2.0:Group:displayName' becomes 'displayName'.
        String scimAttrName = StringUtils.removeStart(groupAttributeDefinition.getScimAttributeName(),
                                                      "urn:ietf:params:scim:schemas:core:2.0:Group:");
        // Only displayName is mapped from the core attributes; every other core name falls to the
        // empty default and is ignored.
        switch (scimAttrName) {
            case "displayName":
                genericScimResource.replaceValue(scimAttrName, attribute.getValue());
                break;
            default:
        }
    }
}
