/*
 * Turns an internal attribute alias into a SCIM resource: first the typed AttributeAliasResource,
 * then its generic JSON-backed form for callers that need it.
 */
package com.vmware.vidm.usergroup.provisioning.mapper;

import com.unboundid.scim2.common.GenericScimResource;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.provisioning.types.AttributeAliasResource;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class Scim20InternalAttributeAliasMapper {

    public GenericScimResource convert(AttributeAlias attributeAlias) {
        return covertToAttributeAliasResource(attributeAlias).asGenericScimResource();
    }

    public AttributeAliasResource covertToAttributeAliasResource(AttributeAlias attributeAlias) {
        AttributeAliasResource attributeAliasResource = new AttributeAliasResource();
        // The SCIM expression is set only when both the definition and its SCIM attribute name are
        // present; otherwise it stays unset instead of failing.
        Optional.ofNullable(attributeAlias.getAttributeDefinition()).ifPresent(
                attributeDefinition -> Optional.ofNullable(attributeDefinition.getScimAttributeName()).ifPresent(
                        attributeAliasResource::setScimExpression));

        // The internal id becomes the external id as text; a null id leaves the external id unset.
        Optional.ofNullable(attributeAlias.getId()).ifPresent(
                attributeAliasId -> attributeAliasResource.setExternalId(attributeAliasId.toString()));
        attributeAliasResource.setName(attributeAlias.getName());

        attributeAliasResource.setStandard(attributeAlias.isStandard());

        return attributeAliasResource;
    }
}
