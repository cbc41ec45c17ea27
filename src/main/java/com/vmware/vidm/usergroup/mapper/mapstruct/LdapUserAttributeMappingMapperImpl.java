/*
 * Converts between lists of business AttributeMapping entities and LdapUserAttributeMappingMedia,
 * element by element, keeping order and size. Each element copy moves the same four fields: id,
 * attrName, directoryName and directoryConfigId. Business entities are obtained from the injected
 * EntityFactory instead of being constructed here, so the factory must be wired before
 * toUserAttributeMappingList runs. Null lists and null elements come back as null rather than
 * raising errors.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.LdapUserAttributeMappingMedia;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapUserAttributeMappingMapperImpl implements LdapUserAttributeMappingMapper {

    /**
     * Field injection: if the instance is created outside Spring, this stays null, and converting
     * media to entities throws NullPointerException.
     */
    @Autowired
    private EntityFactory entityFactory;

    /**
     * Each element goes through attributeMappingToLdapUserAttributeMappingMedia, so null elements
     * become null entries in the result.
     */
    @Override
    public List<LdapUserAttributeMappingMedia> toLdapUserAttributeMappingMediaList(List<AttributeMapping> attributeMappings) {
        if ( attributeMappings == null ) {
            return null;
        }

        List<LdapUserAttributeMappingMedia> list = new ArrayList<LdapUserAttributeMappingMedia>( attributeMappings.size() );
        for ( AttributeMapping attributeMapping : attributeMappings ) {
            list.add( attributeMappingToLdapUserAttributeMappingMedia( attributeMapping ) );
        }

        return list;
    }

    @Override
    public List<AttributeMapping> toUserAttributeMappingList(List<LdapUserAttributeMappingMedia> ldapUserAttributeMappingListMedia) {
        if ( ldapUserAttributeMappingListMedia == null ) {
            return null;
        }

        List<AttributeMapping> list = new ArrayList<AttributeMapping>( ldapUserAttributeMappingListMedia.size() );
        for ( LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia : ldapUserAttributeMappingListMedia ) {
            list.add( ldapUserAttributeMappingMediaToAttributeMapping( ldapUserAttributeMappingMedia ) );
        }

        return list;
    }

    /**
     * Only the four named fields are copied, and any other media properties keep their defaults.
     */
    protected LdapUserAttributeMappingMedia attributeMappingToLdapUserAttributeMappingMedia(AttributeMapping attributeMapping) {
        if ( attributeMapping == null ) {
            return null;
        }

        LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia = new LdapUserAttributeMappingMedia();

        ldapUserAttributeMappingMedia.setId( attributeMapping.getId() );
        ldapUserAttributeMappingMedia.setAttrName( attributeMapping.getAttrName() );
        ldapUserAttributeMappingMedia.setDirectoryName( attributeMapping.getDirectoryName() );
        ldapUserAttributeMappingMedia.setDirectoryConfigId( attributeMapping.getDirectoryConfigId() );

        return ldapUserAttributeMappingMedia;
    }

    protected AttributeMapping ldapUserAttributeMappingMediaToAttributeMapping(LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia) {
        if ( ldapUserAttributeMappingMedia == null ) {
            return null;
        }

        // The factory supplies the entity, and any defaults it sets on fields other than these
        // four survive the copy.
        AttributeMapping attributeMapping = entityFactory.createAttributeMapping();

        attributeMapping.setId( ldapUserAttributeMappingMedia.getId() );
        attributeMapping.setDirectoryConfigId( ldapUserAttributeMappingMedia.getDirectoryConfigId() );
        attributeMapping.setDirectoryName( ldapUserAttributeMappingMedia.getDirectoryName() );
        attributeMapping.setAttrName( ldapUserAttributeMappingMedia.getAttrName() );

        return attributeMapping;
    }
}
