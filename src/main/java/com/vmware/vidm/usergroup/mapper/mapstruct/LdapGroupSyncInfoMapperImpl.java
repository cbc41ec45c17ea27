/*
 * Converts LDAP group-sync settings between the broker connector media types and the model types,
 * in both directions, by copying field by field. The copy covers the whole tree: the map of
 * identity groups, each group's list of mapped-group data, the mapped group itself, its
 * sync-source enum and its validation result. toLdapGroupSyncInfo goes from media to model through
 * the helpers without a suffix, and toLdapGroupSyncInfoMedia goes from model to media through the
 * helpers ending in 1. Each helper returns null for null input, so a null anywhere in the tree
 * stays null in the copy. Nothing is shared between calls.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.group.LdapDirectorySyncSource;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.ValidationResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapDirectorySyncSourceType;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Holds no fields, so each call depends only on its arguments and returns newly built target
 * objects.
 */
@Component
public class LdapGroupSyncInfoMapperImpl implements LdapGroupSyncInfoMapper {

    /**
     * Returns null only when all three arguments are null. If only the media is null, the result
     * still carries tenantId and directoryConfigId, with a null identity-group map.
     */
    @Override
    public LdapGroupSyncInfo toLdapGroupSyncInfo(LdapGroupSyncInfoMedia ldapGroupSyncInfoMedia, String tenantId,
            UUID directoryConfigId) {
        if ( ldapGroupSyncInfoMedia == null && tenantId == null && directoryConfigId == null ) {
            return null;
        }

        // The map is converted before construction because LdapGroupSyncInfo takes it as a
        // constructor argument.
        Map<String, LdapIdentityGroup> identityGroupInfo = null;
        if ( ldapGroupSyncInfoMedia != null ) {
            identityGroupInfo = stringLdapIdentityGroupMapToStringLdapIdentityGroupMap( ldapGroupSyncInfoMedia.getIdentityGroupInfo() );
        }

        LdapGroupSyncInfo ldapGroupSyncInfo = new LdapGroupSyncInfo( identityGroupInfo );

        // The nested-groups flag is copied only from real media. With null media the model keeps
        // whatever value its constructor leaves.
        if ( ldapGroupSyncInfoMedia != null ) {
            ldapGroupSyncInfo.setIncludeNestedGroupsAndMembers( ldapGroupSyncInfoMedia.isIncludeNestedGroupsAndMembers() );
        }
        // Tenant and directory id come from the arguments rather than the media, and are set even
        // when the media is null.
        ldapGroupSyncInfo.setTenantId( tenantId );
        ldapGroupSyncInfo.setDirectoryConfigId( directoryConfigId );

        return ldapGroupSyncInfo;
    }

    /**
     * Tenant id and directory config id are not written into the media, so turning the media back
     * into a model needs them passed in again.
     */
    @Override
    public LdapGroupSyncInfoMedia toLdapGroupSyncInfoMedia(LdapGroupSyncInfo ldapGroupSyncInfo) {
        if ( ldapGroupSyncInfo == null ) {
            return null;
        }

        LdapGroupSyncInfoMedia ldapGroupSyncInfoMedia = new LdapGroupSyncInfoMedia();

        ldapGroupSyncInfoMedia.setIncludeNestedGroupsAndMembers( ldapGroupSyncInfo.isIncludeNestedGroupsAndMembers() );
        // Uses the suffixed helper chain, which builds connector-side types.
        ldapGroupSyncInfoMedia.setIdentityGroupInfo( stringLdapIdentityGroupMapToStringLdapIdentityGroupMap1( ldapGroupSyncInfo.getIdentityGroupInfo() ) );

        return ldapGroupSyncInfoMedia;
    }

    /**
     * Maps enum constants by matching name. Any constant other than DIRECTORY or VIEW throws
     * IllegalArgumentException, so a constant added to the source enum also needs a case here.
     */
    protected LdapDirectorySyncSourceType ldapDirectorySyncSourceToLdapDirectorySyncSourceType(LdapDirectorySyncSource ldapDirectorySyncSource) {
        if ( ldapDirectorySyncSource == null ) {
            return null;
        }

        LdapDirectorySyncSourceType ldapDirectorySyncSourceType;

        switch ( ldapDirectorySyncSource ) {
            case DIRECTORY: ldapDirectorySyncSourceType = LdapDirectorySyncSourceType.DIRECTORY;
            break;
            case VIEW: ldapDirectorySyncSourceType = LdapDirectorySyncSourceType.VIEW;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + ldapDirectorySyncSource );
        }

        return ldapDirectorySyncSourceType;
    }

    /**
     * Copies invalidAttributes into a new ArrayList, so later edits to the source list do not
     * reach the result. A null list stays null.
     */
    protected ValidationResult validationResultToValidationResult(com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResult) {
        if ( validationResult == null ) {
            return null;
        }

        List<String> invalidAttributes = null;
        List<String> list = validationResult.getInvalidAttributes();
        if ( list != null ) {
            invalidAttributes = new ArrayList<String>( list );
        }
        // The constructor receives null for the duplicate flag, and the setDuplicate step below
        // then supplies the source's real value.
        Boolean isDuplicate = null;

        ValidationResult validationResult1 = new ValidationResult( invalidAttributes, isDuplicate );

        validationResult1.setDuplicate( validationResult.getDuplicate() );

        return validationResult1;
    }

    /**
     * Strings are copied by reference. The source enum and the validation result go through their
     * own converters, so an unknown enum constant makes this whole copy throw.
     */
    protected LdapMappedGroup ldapMappedGroupToLdapMappedGroup(com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup ldapMappedGroup) {
        if ( ldapMappedGroup == null ) {
            return null;
        }

        LdapMappedGroup ldapMappedGroup1 = new LdapMappedGroup();

        ldapMappedGroup1.setGroupName( ldapMappedGroup.getGroupName() );
        ldapMappedGroup1.setDn( ldapMappedGroup.getDn() );
        ldapMappedGroup1.setObjectGuid( ldapMappedGroup.getObjectGuid() );
        ldapMappedGroup1.setGroupBaseDN( ldapMappedGroup.getGroupBaseDN() );
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceToLdapDirectorySyncSourceType( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );
        ldapMappedGroup1.setValidationResult( validationResultToValidationResult( ldapMappedGroup.getValidationResult() ) );

        return ldapMappedGroup1;
    }

    /**
     * Converts the wrapped mapped group and copies the selected flag beside it.
     */
    protected LdapMappedGroupData ldapMappedGroupDataToLdapMappedGroupData(com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupData) {
        if ( ldapMappedGroupData == null ) {
            return null;
        }

        LdapMappedGroupData ldapMappedGroupData1 = new LdapMappedGroupData();

        ldapMappedGroupData1.setMappedGroup( ldapMappedGroupToLdapMappedGroup( ldapMappedGroupData.getMappedGroup() ) );
        ldapMappedGroupData1.setSelected( ldapMappedGroupData.isSelected() );

        return ldapMappedGroupData1;
    }

    /**
     * Keeps the source order and size. A null element becomes a null entry, because the element
     * converter returns null for it.
     */
    protected List<LdapMappedGroupData> ldapMappedGroupDataListToLdapMappedGroupDataList(List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> list) {
        if ( list == null ) {
            return null;
        }

        // Presized to the source size, so adding every element never grows the backing array.
        List<LdapMappedGroupData> list1 = new ArrayList<LdapMappedGroupData>( list.size() );
        for ( com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupData : list ) {
            list1.add( ldapMappedGroupDataToLdapMappedGroupData( ldapMappedGroupData ) );
        }

        return list1;
    }

    /**
     * numSelected and numTotal are copied as given, not recounted from the mapped-group list.
     */
    protected LdapIdentityGroup ldapIdentityGroupToLdapIdentityGroup(com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroup) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        LdapIdentityGroup ldapIdentityGroup1 = new LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToLdapMappedGroupDataList( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    /**
     * Keeps every key and converts each value. LinkedHashMap preserves the order in which the
     * source map iterates.
     */
    protected Map<String, LdapIdentityGroup> stringLdapIdentityGroupMapToStringLdapIdentityGroupMap(Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> map) {
        if ( map == null ) {
            return null;
        }

        // The capacity is size / 0.75 + 1, with a floor of 16, so filling the map never triggers a
        // resize. For example, 30 entries give 40 + 1 = 41, which HashMap rounds up to 64, with a
        // threshold of 48. Six entries give 9, so the floor of 16 is used.
        Map<String, LdapIdentityGroup> map1 = new LinkedHashMap<String, LdapIdentityGroup>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> entry : map.entrySet() ) {
            String key = entry.getKey();
            LdapIdentityGroup value = ldapIdentityGroupToLdapIdentityGroup( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * The reverse of the enum mapping above, with the same rule: only DIRECTORY and VIEW are
     * accepted, and anything else throws.
     */
    protected LdapDirectorySyncSource ldapDirectorySyncSourceTypeToLdapDirectorySyncSource(LdapDirectorySyncSourceType ldapDirectorySyncSourceType) {
        if ( ldapDirectorySyncSourceType == null ) {
            return null;
        }

        LdapDirectorySyncSource ldapDirectorySyncSource;

        switch ( ldapDirectorySyncSourceType ) {
            case DIRECTORY: ldapDirectorySyncSource = LdapDirectorySyncSource.DIRECTORY;
            break;
            case VIEW: ldapDirectorySyncSource = LdapDirectorySyncSource.VIEW;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + ldapDirectorySyncSourceType );
        }

        return ldapDirectorySyncSource;
    }

    /**
     * Builds the connector type with its no-argument constructor and setters. invalidAttributes is
     * set only when the source list is non-null, and is otherwise left as the constructor leaves
     * it.
     */
    protected com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResultToValidationResult1(ValidationResult validationResult) {
        if ( validationResult == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResult1 = new com.vmware.vidm.usergroup.broker.connector.ValidationResult();

        validationResult1.setDuplicate( validationResult.getDuplicate() );
        List<String> list = validationResult.getInvalidAttributes();
        if ( list != null ) {
            validationResult1.setInvalidAttributes( new ArrayList<String>( list ) );
        }

        return validationResult1;
    }

    /**
     * Copies the same seven fields as the forward mapping, converting source and validationResult
     * through the suffixed helpers.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup ldapMappedGroupToLdapMappedGroup1(LdapMappedGroup ldapMappedGroup) {
        if ( ldapMappedGroup == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup ldapMappedGroup1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup();

        ldapMappedGroup1.setGroupName( ldapMappedGroup.getGroupName() );
        ldapMappedGroup1.setDn( ldapMappedGroup.getDn() );
        ldapMappedGroup1.setObjectGuid( ldapMappedGroup.getObjectGuid() );
        ldapMappedGroup1.setGroupBaseDN( ldapMappedGroup.getGroupBaseDN() );
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceTypeToLdapDirectorySyncSource( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setValidationResult( validationResultToValidationResult1( ldapMappedGroup.getValidationResult() ) );
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );

        return ldapMappedGroup1;
    }

    /**
     * The reverse of the mapped-group-data conversion: converts the mapped group and copies the
     * selected flag.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupDataToLdapMappedGroupData1(LdapMappedGroupData ldapMappedGroupData) {
        if ( ldapMappedGroupData == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupData1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData();

        ldapMappedGroupData1.setMappedGroup( ldapMappedGroupToLdapMappedGroup1( ldapMappedGroupData.getMappedGroup() ) );
        ldapMappedGroupData1.setSelected( ldapMappedGroupData.isSelected() );

        return ldapMappedGroupData1;
    }

    /**
     * Keeps order and size. Null elements become null entries.
     */
    protected List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> ldapMappedGroupDataListToLdapMappedGroupDataList1(List<LdapMappedGroupData> list) {
        if ( list == null ) {
            return null;
        }

        List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> list1 = new ArrayList<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData>( list.size() );
        for ( LdapMappedGroupData ldapMappedGroupData : list ) {
            list1.add( ldapMappedGroupDataToLdapMappedGroupData1( ldapMappedGroupData ) );
        }

        return list1;
    }

    /**
     * Counts are copied unchanged, and the mapped-group list goes through the suffixed list
     * converter.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroupToLdapIdentityGroup1(LdapIdentityGroup ldapIdentityGroup) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroup1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToLdapMappedGroupDataList1( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    /**
     * Uses the same capacity formula and insertion-order preservation as the forward map
     * conversion.
     */
    protected Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> stringLdapIdentityGroupMapToStringLdapIdentityGroupMap1(Map<String, LdapIdentityGroup> map) {
        if ( map == null ) {
            return null;
        }

        Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> map1 = new LinkedHashMap<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, LdapIdentityGroup> entry : map.entrySet() ) {
            String key = entry.getKey();
            com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup value = ldapIdentityGroupToLdapIdentityGroup1( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }
}
