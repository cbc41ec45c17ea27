/*
 * Implements LdapGroupMapper by copying properties by hand. toLdapGroupQuery merges the media's
 * search DNs with the four loose parameters. toLdapGroupsMedia walks the identity-group map, then
 * each group's list of mapped-group data, then each mapped group with its sync-source enum and
 * validation result. Each level is converted from model to broker types by its own protected
 * helper. Lists and maps are rebuilt as new containers, and a null at any level stays null.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.ValidationResult;
import com.vmware.vidm.usergroup.broker.connector.group.LdapDirectorySyncSource;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupsMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapDirectorySyncSourceType;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupQuery;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupsResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class LdapGroupMapperImpl implements LdapGroupMapper {

    @Override
    public LdapGroupQuery toLdapGroupQuery( LdapGroupQueryMedia ldapGroupQueryMedia, UUID dirConfigId, String groupName, Integer thresholdLimit, String tenantId ) {
        // Returns null only when all five inputs are null; if any one is set, a query is built,
        // e.g. only tenantId given yields a query holding just the tenant id.
        if ( ldapGroupQueryMedia == null && dirConfigId == null && groupName == null && thresholdLimit == null && tenantId == null ) {
            return null;
        }

        LdapGroupQuery ldapGroupQuery = new LdapGroupQuery();

        if ( ldapGroupQueryMedia != null ) {
            List<String> list = ldapGroupQueryMedia.getSearchDns();
            if ( list != null ) {
                // The search DNs are copied into a new list, so later changes to the media's list
                // do not reach the query; a null list leaves searchDns unset.
                ldapGroupQuery.setSearchDns( new ArrayList<String>( list ) );
            }
        }
        ldapGroupQuery.setDirConfigId( dirConfigId );
        ldapGroupQuery.setGroupName( groupName );
        ldapGroupQuery.setThresholdLimit( thresholdLimit );
        ldapGroupQuery.setTenantId( tenantId );

        return ldapGroupQuery;
    }

    @Override
    public LdapGroupsMedia toLdapGroupsMedia( LdapGroupsResult ldapGroupsResult ) {
        if ( ldapGroupsResult == null ) {
            return null;
        }

        LdapGroupsMedia ldapGroupsMedia = new LdapGroupsMedia();

        // A null identity-group map stays null on the media; otherwise each entry is converted by
        // the helper chain below.
        ldapGroupsMedia.setIdentityGroups( stringLdapIdentityGroupMapToStringLdapIdentityGroupMap( ldapGroupsResult.getIdentityGroups() ) );

        return ldapGroupsMedia;
    }

    /**
     * Only DIRECTORY and VIEW are translated; any other sync-source constant throws
     * IllegalArgumentException, and null returns null.
     */
    protected LdapDirectorySyncSource ldapDirectorySyncSourceTypeToLdapDirectorySyncSource( LdapDirectorySyncSourceType ldapDirectorySyncSourceType ) {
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

    protected ValidationResult validationResultToValidationResult( com.vmware.vidm.usergroup.model.broker.connector.ValidationResult validationResult ) {
        if ( validationResult == null ) {
            return null;
        }

        ValidationResult validationResult1 = new ValidationResult();

        // The duplicate flag is copied directly, while invalid attributes get a new list; a null
        // list leaves the target's attributes unset.
        validationResult1.setDuplicate( validationResult.getDuplicate() );
        List<String> list = validationResult.getInvalidAttributes();
        if ( list != null ) {
            validationResult1.setInvalidAttributes( new ArrayList<String>( list ) );
        }

        return validationResult1;
    }

    protected LdapMappedGroup ldapMappedGroupToLdapMappedGroup( com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup ldapMappedGroup ) {
        if ( ldapMappedGroup == null ) {
            return null;
        }

        LdapMappedGroup ldapMappedGroup1 = new LdapMappedGroup();

        ldapMappedGroup1.setGroupName( ldapMappedGroup.getGroupName() );
        ldapMappedGroup1.setDn( ldapMappedGroup.getDn() );
        ldapMappedGroup1.setObjectGuid( ldapMappedGroup.getObjectGuid() );
        ldapMappedGroup1.setGroupBaseDN( ldapMappedGroup.getGroupBaseDN() );
        // The sync source and the validation result are converted to broker types through their
        // helpers; the name, DN, GUID and base DN strings are copied by reference.
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceTypeToLdapDirectorySyncSource( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setValidationResult( validationResultToValidationResult( ldapMappedGroup.getValidationResult() ) );
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );

        return ldapMappedGroup1;
    }

    protected LdapMappedGroupData ldapMappedGroupDataToLdapMappedGroupData( com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData ldapMappedGroupData ) {
        if ( ldapMappedGroupData == null ) {
            return null;
        }

        LdapMappedGroupData ldapMappedGroupData1 = new LdapMappedGroupData();

        ldapMappedGroupData1.setMappedGroup( ldapMappedGroupToLdapMappedGroup( ldapMappedGroupData.getMappedGroup() ) );
        ldapMappedGroupData1.setSelected( ldapMappedGroupData.isSelected() );

        return ldapMappedGroupData1;
    }

    /**
     * Keeps the order and size of the input; a null element maps to a null element instead of
     * being skipped.
     */
    protected List<LdapMappedGroupData> ldapMappedGroupDataListToLdapMappedGroupDataList( List<com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData> list ) {
        if ( list == null ) {
            return null;
        }

        List<LdapMappedGroupData> list1 = new ArrayList<LdapMappedGroupData>( list.size() );
        for ( com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData ldapMappedGroupData : list ) {
            list1.add( ldapMappedGroupDataToLdapMappedGroupData( ldapMappedGroupData ) );
        }

        return list1;
    }

    protected LdapIdentityGroup ldapIdentityGroupToLdapIdentityGroup( com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup ldapIdentityGroup ) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        LdapIdentityGroup ldapIdentityGroup1 = new LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToLdapMappedGroupDataList( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        // The selected and total counts are copied as given, not recomputed from the converted
        // mapped-group list.
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    protected Map<String, LdapIdentityGroup> stringLdapIdentityGroupMapToStringLdapIdentityGroupMap( Map<String, com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup> map ) {
        if ( map == null ) {
            return null;
        }

        // The capacity is sized so that the filled map stays under the 0.75 load factor without
        // resizing, with 16 as the minimum. For example, 30 entries give 30/0.75 + 1 = 41, while 5
        // entries give 7 + 1 = 8, raised to 16. LinkedHashMap keeps the source map's iteration
        // order.
        Map<String, LdapIdentityGroup> map1 = new LinkedHashMap<String, LdapIdentityGroup>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup> entry : map.entrySet() ) {
            String key = entry.getKey();
            LdapIdentityGroup value = ldapIdentityGroupToLdapIdentityGroup( entry.getValue() );
            // Keys are reused unchanged; a null group value maps to a null value under the same
            // key.
            map1.put( key, value );
        }

        return map1;
    }
}
