/*
 * Declares conversion between business AttributeMapping entities and LdapUserAttributeMappingMedia
 * lists. Target properties with no mapping are ignored rather than reported. The uses attribute
 * lets new AttributeMapping instances come from EntityFactory. A default method stamps one
 * directory config id onto every media item.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.usergroup.LdapUserAttributeMappingMedia;
import com.vmware.vidm.usergroup.broker.connector.CommunicationMode;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(
        uses = EntityFactory.class,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        // Allows using constants in Strings in expressions
        imports = {CommunicationMode.class, DirectoryConfigurationSecureMode.class}
)
public interface LdapUserAttributeMappingMapper {

    @Mappings({
        @Mapping(target = "id", source = "attributeMapping.id"),
        @Mapping(target = "directoryName", source = "attributeMapping.directoryName"),
        @Mapping(target = "directoryConfigId", source = "attributeMapping.directoryConfigId"),
        @Mapping(target = "attrName", source = "attributeMapping.attrName")
    })
    List<LdapUserAttributeMappingMedia> toLdapUserAttributeMappingMediaList(
        List<AttributeMapping> attributeMappings
    );

    // Changes the given items in place and returns the same list object. Each item's existing
    // directoryConfigId is overwritten. A null list, or a null element, throws
    // NullPointerException.
    default List<LdapUserAttributeMappingMedia> toUserAttributeMappingListWithDirectoryConfigId(
        List<LdapUserAttributeMappingMedia> ldapUserAttributeMappingListMedia,
        Integer directoryConfigId
    )
    {
        for (LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia : ldapUserAttributeMappingListMedia) {
            ldapUserAttributeMappingMedia.setDirectoryConfigId(directoryConfigId);
        }
        return ldapUserAttributeMappingListMedia;
    }

    // Converts in the opposite direction, producing business entities from media.
    List<AttributeMapping> toUserAttributeMappingList(List<LdapUserAttributeMappingMedia> ldapUserAttributeMappingListMedia);
}
