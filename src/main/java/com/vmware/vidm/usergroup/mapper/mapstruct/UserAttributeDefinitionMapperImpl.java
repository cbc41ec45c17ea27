/*
 * Converts attribute aliases between the AttributeAlias business form and the
 * UserAttributeDefinitionMedia form, both for single objects and for lists. The list methods hand
 * each element to the matching single-object method, so order and length are kept and a null list
 * gives null. Converting from media takes a new alias from the injected entityFactory, copies the
 * plain fields, then passes the tenant id and definition list to setAttributeDefinition.
 * Converting to media reads the SCIM attribute name and multi-valued flag through the alias's
 * attribute definition, checking each step for null.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.UserAttributeDefinitionMedia;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAttributeDefinitionMapperImpl extends UserAttributeDefinitionMapper {

    /**
     * Spring injects this. toUserAttributeAlias calls it for every non-null input, so the mapper
     * works only as a Spring-managed bean.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public List<UserAttributeDefinitionMedia> toUserAttributeAliasMediaList(List<AttributeAlias> attributeAliases) {
        if (attributeAliases == null) {
            return null;
        }

        // The list is pre-sized to the input size. A null element gives a null entry, because
        // toUserAttributeAliasMedia returns null for null.
        List<UserAttributeDefinitionMedia> list = new ArrayList<>(attributeAliases.size());
        for (AttributeAlias attributeAlias : attributeAliases) {
            list.add(toUserAttributeAliasMedia(attributeAlias));
        }

        return list;
    }

    @Override
    public List<AttributeAlias> toUserAttributeAliases(List<UserAttributeDefinitionMedia> userAttributeAliasMediaList, String tenantId, List<AttributeDefinition> uadList) {
        if (userAttributeAliasMediaList == null) {
            return null;
        }

        List<AttributeAlias> list = new ArrayList<>(userAttributeAliasMediaList.size());
        for (UserAttributeDefinitionMedia userAttributeDefinitionMedia : userAttributeAliasMediaList) {
            // The same tenantId and uadList go unchanged to every element.
            list.add(toUserAttributeAlias(userAttributeDefinitionMedia, tenantId, uadList));
        }

        return list;
    }

    @Override
    protected AttributeAlias toUserAttributeAlias(UserAttributeDefinitionMedia userAttributeAliasMedia,
            String tenantId, List<AttributeDefinition> uadList) {
        if (userAttributeAliasMedia == null) {
            return null;
        }

        // A fresh alias is created per call, so inputs never share an output object.
        AttributeAlias attributeAlias = entityFactory.createAttributeAlias();

        attributeAlias.setId( userAttributeAliasMedia.getId() );
        attributeAlias.setName( userAttributeAliasMedia.getName() );
        attributeAlias.setRequired( userAttributeAliasMedia.isRequired() );
        attributeAlias.setStandard( userAttributeAliasMedia.isStandard() );
        attributeAlias.setScimSubAttributeName( userAttributeAliasMedia.getScimSubAttributeName() );
        attributeAlias.setScimTypeFilterValue( userAttributeAliasMedia.getScimTypeFilterValue() );

        // This runs after the plain fields are copied, and it gets both the source media and the
        // new alias.
        setAttributeDefinition(userAttributeAliasMedia, attributeAlias, tenantId, uadList);

        return attributeAlias;
    }

    @Override
    public UserAttributeDefinitionMedia toUserAttributeAliasMedia(AttributeAlias attributeAlias) {
        if (attributeAlias == null) {
            return null;
        }

        UserAttributeDefinitionMedia userAttributeDefinitionMedia = new UserAttributeDefinitionMedia();

        // The SCIM attribute name lives only on the attribute definition, so the media gets null
        // when the alias has none.
        userAttributeDefinitionMedia.setScimAttributeName( attributeAliasAttributeDefinitionScimAttributeName( attributeAlias ) );
        userAttributeDefinitionMedia.setScimSubAttributeName( unwrap( attributeAlias.getScimSubAttributeName() ) );
        userAttributeDefinitionMedia.setScimTypeFilterValue( unwrap( attributeAlias.getScimTypeFilterValue() ) );
        // Because this is a primitive boolean, an alias without a definition is reported as not
        // multi-valued (false) instead of null.
        userAttributeDefinitionMedia.setMultiValued( attributeAliasAttributeDefinitionMultiValued( attributeAlias ) );
        userAttributeDefinitionMedia.setId( attributeAlias.getId() );
        userAttributeDefinitionMedia.setName( attributeAlias.getName() );
        userAttributeDefinitionMedia.setRequired( attributeAlias.isRequired() );
        userAttributeDefinitionMedia.setStandard( attributeAlias.isStandard() );

        return userAttributeDefinitionMedia;
    }

    private String attributeAliasAttributeDefinitionScimAttributeName(AttributeAlias attributeAlias) {
        if ( attributeAlias == null ) {
            return null;
        }
        // Each hop of the path alias, then definition, then name is checked, so a missing link
        // yields null instead of an exception.
        AttributeDefinition attributeDefinition = attributeAlias.getAttributeDefinition();
        if ( attributeDefinition == null ) {
            return null;
        }
        String scimAttributeName = attributeDefinition.getScimAttributeName();
        if ( scimAttributeName == null ) {
            return null;
        }
        return scimAttributeName;
    }

    private boolean attributeAliasAttributeDefinitionMultiValued(AttributeAlias attributeAlias) {
        if ( attributeAlias == null ) {
            return false;
        }
        AttributeDefinition attributeDefinition = attributeAlias.getAttributeDefinition();
        if ( attributeDefinition == null ) {
            return false;
        }
        // This reads the primitive directly; no null check is possible or needed here.
        boolean multiValued = attributeDefinition.isMultiValued();
        return multiValued;
    }
}
