/*
 * Converts an LDAP directory sync profile between the broker connector media types and the model
 * result types, in both directions. Each public entry point builds a new top-level object and
 * hands every nested property to a protected helper, which delegates further: identity collection
 * to the group and user maps, maps to per-entry converters, lists to per-element converters, and
 * mapped groups to enum and validation converters. Every helper returns null for null input, so an
 * absent branch stays absent in the copy instead of failing. Enums are translated constant by
 * constant by name, and an unmatched constant throws IllegalArgumentException. The class has no
 * fields, so calls share no state within it.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapDirectorySyncSource;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.ValidationResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapDirectorySyncSourceType;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so it can be injected wherever an
 * LdapDirectorySyncProfileMapper is required.
 */
@Component
public class LdapDirectorySyncProfileMapperImpl implements LdapDirectorySyncProfileMapper {

    /**
     * Media-to-result direction: only the sync schedule and identity info are copied onto a fresh
     * result; nothing else is set on it. Both are deep copies built by the helpers below, so later
     * changes to the result's nested objects or collections do not reach the media.
     */
    @Override
    public LdapDirectorySyncProfileResult toLdapDirectorySyncProfileResult(LdapDirectorySyncProfileMedia entity) {
        // A null profile maps to null rather than to an empty result, matching the null rule of
        // every helper.
        if ( entity == null ) {
            return null;
        }

        LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult = new LdapDirectorySyncProfileResult();

        // A null schedule or null identity info in the media simply leaves a null on the result,
        // because each helper returns null for null input.
        ldapDirectorySyncProfileResult.setSyncSchedule( syncScheduleToSyncSchedule( entity.getSyncSchedule() ) );
        ldapDirectorySyncProfileResult.setIdentityInfo( identityCollectionToIdentityCollection( entity.getIdentityInfo() ) );

        return ldapDirectorySyncProfileResult;
    }

    /**
     * Result-to-media direction, the mirror of toLdapDirectorySyncProfileResult; it uses the
     * Broker-suffixed helpers, which build the connector types from the model types.
     */
    @Override
    public LdapDirectorySyncProfileMedia toLdapDirectorySyncProfileMedia(LdapDirectorySyncProfileResult entity) {
        if ( entity == null ) {
            return null;
        }

        LdapDirectorySyncProfileMedia ldapDirectorySyncProfileMedia = new LdapDirectorySyncProfileMedia();

        // As in the other direction, only these two properties are carried over, and each is
        // rebuilt rather than shared.
        ldapDirectorySyncProfileMedia.setSyncSchedule( syncScheduleToBrokerSyncSchedule( entity.getSyncSchedule() ) );
        ldapDirectorySyncProfileMedia.setIdentityInfo( identityCollectionToBrokerIdentityCollection( entity.getIdentityInfo() ) );

        return ldapDirectorySyncProfileMedia;
    }

    /**
     * Maps a connector frequency to the model frequency of the same name. The null check must come
     * first because a switch on a null enum throws NullPointerException.
     */
    protected SyncSchedule.Frequency frequencyToFrequency(com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency frequency) {
        if ( frequency == null ) {
            return null;
        }

        SyncSchedule.Frequency frequency1;

        // Matching is by constant name, so the two enums must keep the same names; renaming one
        // side without the other breaks the mapping for that constant.
        switch ( frequency ) {
            case MANUALLY: frequency1 = SyncSchedule.Frequency.MANUALLY;
            break;
            case FIFTEEN_MINUTES: frequency1 = SyncSchedule.Frequency.FIFTEEN_MINUTES;
            break;
            case HOURLY: frequency1 = SyncSchedule.Frequency.HOURLY;
            break;
            case TWO_HOURS: frequency1 = SyncSchedule.Frequency.TWO_HOURS;
            break;
            case SIX_HOURS: frequency1 = SyncSchedule.Frequency.SIX_HOURS;
            break;
            case TWELVE_HOURS: frequency1 = SyncSchedule.Frequency.TWELVE_HOURS;
            break;
            case DAILY: frequency1 = SyncSchedule.Frequency.DAILY;
            break;
            case WEEKLY: frequency1 = SyncSchedule.Frequency.WEEKLY;
            break;
            // Reached only if the connector enum has a constant with no case here, for example one
            // added to that enum alone; the whole profile conversion then fails with this
            // exception rather than silently dropping the schedule.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + frequency );
        }

        return frequency1;
    }

    /**
     * Maps a connector day of week to the model day of the same name, with the same null-first
     * rule and name matching as frequencyToFrequency.
     */
    protected SyncSchedule.DayOfWeek dayOfWeekToDayOfWeek(com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek dayOfWeek) {
        if ( dayOfWeek == null ) {
            return null;
        }

        SyncSchedule.DayOfWeek dayOfWeek1;

        switch ( dayOfWeek ) {
            case SUNDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.SUNDAY;
            break;
            case MONDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.MONDAY;
            break;
            case TUESDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.TUESDAY;
            break;
            case WEDNESDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.WEDNESDAY;
            break;
            case THURSDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.THURSDAY;
            break;
            case FRIDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.FRIDAY;
            break;
            case SATURDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.SATURDAY;
            break;
            // A day constant present only in the connector enum ends up here and aborts the
            // conversion.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + dayOfWeek );
        }

        return dayOfWeek1;
    }

    /**
     * Builds a model schedule from a connector schedule; the two enum fields go through their
     * converters, so an unknown frequency or day throws from here.
     */
    protected SyncSchedule syncScheduleToSyncSchedule(com.vmware.vidm.usergroup.broker.connector.SyncSchedule syncSchedule) {
        if ( syncSchedule == null ) {
            return null;
        }

        SyncSchedule syncSchedule1 = new SyncSchedule();

        syncSchedule1.setFrequency( frequencyToFrequency( syncSchedule.getFrequency() ) );
        syncSchedule1.setDayOfWeek( dayOfWeekToDayOfWeek( syncSchedule.getDayOfWeek() ) );
        // Hour, minutes and seconds are copied as they are, with no range check, so whatever
        // values the source holds reach the target unchanged.
        syncSchedule1.setHour( syncSchedule.getHour() );
        syncSchedule1.setMinutes( syncSchedule.getMinutes() );
        syncSchedule1.setSeconds( syncSchedule.getSeconds() );

        return syncSchedule1;
    }

    /**
     * Maps the connector sync source to the model source type by name; DIRECTORY and VIEW are the
     * only constants handled, and anything else throws.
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
     * Builds a model validation result. Unlike the reverse helper, it goes through the
     * two-argument constructor, passing a copy of the invalid attributes and a null duplicate
     * flag.
     */
    protected ValidationResult validationResultToValidationResult(com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResult) {
        if ( validationResult == null ) {
            return null;
        }

        // Stays null when the source has no list, so a null list is handed to the constructor
        // instead of an empty one.
        List<String> invalidAttributes = null;
        List<String> list = validationResult.getInvalidAttributes();
        if ( list != null ) {
            // Copied into a new ArrayList so adding to or removing from the target list does not
            // change the source list; the strings themselves are shared.
            invalidAttributes = new ArrayList<String>( list );
        }
        // The flag is passed as null to the constructor only as a placeholder; its real value is
        // set right after construction.
        Boolean isDuplicate = null;

        ValidationResult validationResult1 = new ValidationResult( invalidAttributes, isDuplicate );

        // The duplicate flag is set after construction, so the value from the source replaces the
        // null given to the constructor.
        validationResult1.setDuplicate( validationResult.getDuplicate() );

        return validationResult1;
    }

    /**
     * Builds a model mapped group. Name, DN, object GUID and base DN are copied by reference,
     * while the source enum and validation result are converted through their own helpers.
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
        // An unknown sync source constant throws here, which aborts the conversion of the whole
        // profile.
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceToLdapDirectorySyncSourceType( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );
        ldapMappedGroup1.setValidationResult( validationResultToValidationResult( ldapMappedGroup.getValidationResult() ) );

        return ldapMappedGroup1;
    }

    /**
     * Wraps a converted mapped group together with its selected flag; a null mapped group stays
     * null.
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
     * Converts a list of mapped group data element by element, keeping order.
     */
    protected List<LdapMappedGroupData> ldapMappedGroupDataListToLdapMappedGroupDataList(List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> list) {
        if ( list == null ) {
            return null;
        }

        // Presized to the source size so the list does not grow while it is filled; an empty
        // source yields an empty list, not null.
        List<LdapMappedGroupData> list1 = new ArrayList<LdapMappedGroupData>( list.size() );
        for ( com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupData : list ) {
            // A null element converts to null and is kept at the same position, so the output
            // always has the same size as the input.
            list1.add( ldapMappedGroupDataToLdapMappedGroupData( ldapMappedGroupData ) );
        }

        return list1;
    }

    /**
     * Builds a model identity group from its mapped group data list plus the selected flag and the
     * two counts.
     */
    protected LdapIdentityGroup ldapIdentityGroupToLdapIdentityGroup(com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroup) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        LdapIdentityGroup ldapIdentityGroup1 = new LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToLdapMappedGroupDataList( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        // The counts are copied as they are and are not checked against the length of the mapped
        // group data list.
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    /**
     * Converts the group map entry by entry into a LinkedHashMap, so callers iterating the result
     * see the source map's iteration order.
     */
    protected Map<String, LdapIdentityGroup> stringLdapIdentityGroupMapToStringLdapIdentityGroupMap(Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> map) {
        if ( map == null ) {
            return null;
        }

        // The capacity is sized so the map holds every entry without rehashing at the default 0.75
        // load factor, with 16 as the floor. For example, 30 entries give 30 / 0.75 + 1 = 41, so
        // capacity 41; an empty map gives 1, raised to 16.
        Map<String, LdapIdentityGroup> map1 = new LinkedHashMap<String, LdapIdentityGroup>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> entry : map.entrySet() ) {
            String key = entry.getKey();
            // Keys are reused as they are; a null value converts to null and the key is still
            // kept.
            LdapIdentityGroup value = ldapIdentityGroupToLdapIdentityGroup( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds model user data by copying the id, name, DN, mail and the admin and selected flags.
     */
    protected LdapUserData ldapUserDataToLdapUserData(com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData) {
        if ( ldapUserData == null ) {
            return null;
        }

        LdapUserData ldapUserData1 = new LdapUserData();

        ldapUserData1.setUserId( ldapUserData.getUserId() );
        ldapUserData1.setUser( ldapUserData.getUser() );
        ldapUserData1.setUserDn( ldapUserData.getUserDn() );
        ldapUserData1.setMail( ldapUserData.getMail() );
        ldapUserData1.setAdmin( ldapUserData.isAdmin() );
        ldapUserData1.setSelected( ldapUserData.isSelected() );

        return ldapUserData1;
    }

    /**
     * Converts a user list element by element, keeping order and size; null elements stay null in
     * place.
     */
    protected List<LdapUserData> ldapUserDataListToLdapUserDataList(List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> list) {
        if ( list == null ) {
            return null;
        }

        List<LdapUserData> list1 = new ArrayList<LdapUserData>( list.size() );
        for ( com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData : list ) {
            list1.add( ldapUserDataToLdapUserData( ldapUserData ) );
        }

        return list1;
    }

    /**
     * Builds model user info from its converted user list and total count; the count is not
     * checked against the list length.
     */
    protected IdentityUserInfo identityUserInfoToIdentityUserInfo(com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        IdentityUserInfo identityUserInfo1 = new IdentityUserInfo();

        identityUserInfo1.setUsers( ldapUserDataListToLdapUserDataList( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    /**
     * Converts the user map into a LinkedHashMap with the same ordering, capacity rule and
     * null-value handling as the group map converter.
     */
    protected Map<String, IdentityUserInfo> stringIdentityUserInfoMapToStringIdentityUserInfoMap(Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> map) {
        if ( map == null ) {
            return null;
        }

        Map<String, IdentityUserInfo> map1 = new LinkedHashMap<String, IdentityUserInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            IdentityUserInfo value = identityUserInfoToIdentityUserInfo( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds the model identity collection by converting both maps and copying the three DN lists.
     */
    protected IdentityCollection identityCollectionToIdentityCollection(com.vmware.vidm.usergroup.broker.connector.IdentityCollection identityCollection) {
        if ( identityCollection == null ) {
            return null;
        }

        IdentityCollection identityCollection1 = new IdentityCollection();

        // The group and user maps are always set, even when that makes them null, because the map
        // helpers return null for a null source.
        identityCollection1.setIncludeNestedGroupsAndMembers( identityCollection.isIncludeNestedGroupsAndMembers() );
        identityCollection1.setIdentityGroupInfo( stringLdapIdentityGroupMapToStringLdapIdentityGroupMap( identityCollection.getIdentityGroupInfo() ) );
        identityCollection1.setIdentityUserInfo( stringIdentityUserInfoMapToStringIdentityUserInfoMap( identityCollection.getIdentityUserInfo() ) );
        // Each DN list is copied into a new ArrayList only when the source has one. When it is
        // null the setter is skipped, so the target keeps whatever value its constructor gave that
        // field instead of being set to null.
        List<String> list = identityCollection.getAllGroupsSelectedGroupDns();
        if ( list != null ) {
            identityCollection1.setAllGroupsSelectedGroupDns( new ArrayList<String>( list ) );
        }
        List<String> list1 = identityCollection.getGroupNameOnlyGroupDNs();
        if ( list1 != null ) {
            identityCollection1.setGroupNameOnlyGroupDNs( new ArrayList<String>( list1 ) );
        }
        List<String> list2 = identityCollection.getEntitledGroupsGroupDNs();
        if ( list2 != null ) {
            identityCollection1.setEntitledGroupsGroupDNs( new ArrayList<String>( list2 ) );
        }

        return identityCollection1;
    }

    /**
     * Reverse of frequencyToFrequency: maps a model frequency to the connector frequency of the
     * same name, with the null check first and an exception for any unmatched constant.
     */
    protected com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency frequencyToBrokerFrequency(SyncSchedule.Frequency frequency) {
        if ( frequency == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency frequency1;

        switch ( frequency ) {
            case MANUALLY: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.MANUALLY;
            break;
            case FIFTEEN_MINUTES: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.FIFTEEN_MINUTES;
            break;
            case HOURLY: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.HOURLY;
            break;
            case TWO_HOURS: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.TWO_HOURS;
            break;
            case SIX_HOURS: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.SIX_HOURS;
            break;
            case TWELVE_HOURS: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.TWELVE_HOURS;
            break;
            case DAILY: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.DAILY;
            break;
            case WEEKLY: frequency1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.Frequency.WEEKLY;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + frequency );
        }

        return frequency1;
    }

    /**
     * Reverse of dayOfWeekToDayOfWeek, using the same name matching and the same exception for an
     * unmatched constant.
     */
    protected com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek dayOfWeekToBrokerDayOfWeek(SyncSchedule.DayOfWeek dayOfWeek) {
        if ( dayOfWeek == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek dayOfWeek1;

        switch ( dayOfWeek ) {
            case SUNDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.SUNDAY;
            break;
            case MONDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.MONDAY;
            break;
            case TUESDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.TUESDAY;
            break;
            case WEDNESDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.WEDNESDAY;
            break;
            case THURSDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.THURSDAY;
            break;
            case FRIDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.FRIDAY;
            break;
            case SATURDAY: dayOfWeek1 = com.vmware.vidm.usergroup.broker.connector.SyncSchedule.DayOfWeek.SATURDAY;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + dayOfWeek );
        }

        return dayOfWeek1;
    }

    /**
     * Builds a connector schedule from a model schedule; the enum fields are converted, while
     * hour, minutes and seconds are copied with no range check.
     */
    protected com.vmware.vidm.usergroup.broker.connector.SyncSchedule syncScheduleToBrokerSyncSchedule(SyncSchedule syncSchedule) {
        if ( syncSchedule == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.SyncSchedule syncSchedule1 = new com.vmware.vidm.usergroup.broker.connector.SyncSchedule();

        syncSchedule1.setFrequency( frequencyToBrokerFrequency( syncSchedule.getFrequency() ) );
        syncSchedule1.setDayOfWeek( dayOfWeekToBrokerDayOfWeek( syncSchedule.getDayOfWeek() ) );
        syncSchedule1.setHour( syncSchedule.getHour() );
        syncSchedule1.setMinutes( syncSchedule.getMinutes() );
        syncSchedule1.setSeconds( syncSchedule.getSeconds() );

        return syncSchedule1;
    }

    /**
     * Maps the model source type back to the connector sync source by name, covering DIRECTORY and
     * VIEW; any other constant throws.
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
     * Builds a connector validation result with its no-argument constructor and setters, unlike
     * the forward helper, which uses a constructor.
     */
    protected com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResultToBrokerValidationResult(ValidationResult validationResult) {
        if ( validationResult == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.ValidationResult validationResult1 = new com.vmware.vidm.usergroup.broker.connector.ValidationResult();

        // The duplicate flag is copied as it is, including null.
        validationResult1.setDuplicate( validationResult.getDuplicate() );
        // The invalid attributes are set only when present, so a null list in the model leaves the
        // connector object's default value instead of being set to null.
        List<String> list = validationResult.getInvalidAttributes();
        if ( list != null ) {
            validationResult1.setInvalidAttributes( new ArrayList<String>( list ) );
        }

        return validationResult1;
    }

    /**
     * Builds a connector mapped group; the strings are shared, and the source enum and validation
     * result are converted.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup ldapMappedGroupToBrokerLdapMappedGroup(LdapMappedGroup ldapMappedGroup) {
        if ( ldapMappedGroup == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup ldapMappedGroup1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup();

        ldapMappedGroup1.setGroupName( ldapMappedGroup.getGroupName() );
        ldapMappedGroup1.setDn( ldapMappedGroup.getDn() );
        ldapMappedGroup1.setObjectGuid( ldapMappedGroup.getObjectGuid() );
        ldapMappedGroup1.setGroupBaseDN( ldapMappedGroup.getGroupBaseDN() );
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceTypeToLdapDirectorySyncSource( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setValidationResult( validationResultToBrokerValidationResult( ldapMappedGroup.getValidationResult() ) );
        // Setting compliant after the validation result only changes the order of the setter
        // calls, not the values that end up on the object.
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );

        return ldapMappedGroup1;
    }

    /**
     * Wraps a converted connector mapped group with its selected flag; a null mapped group stays
     * null.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupDataToBrokerLdapMappedGroupData(LdapMappedGroupData ldapMappedGroupData) {
        if ( ldapMappedGroupData == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData ldapMappedGroupData1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData();

        ldapMappedGroupData1.setMappedGroup( ldapMappedGroupToBrokerLdapMappedGroup( ldapMappedGroupData.getMappedGroup() ) );
        ldapMappedGroupData1.setSelected( ldapMappedGroupData.isSelected() );

        return ldapMappedGroupData1;
    }

    /**
     * Converts a mapped group data list into a presized list of connector objects, keeping order,
     * size and null elements.
     */
    protected List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> ldapMappedGroupDataListToBrokerLdapMappedGroupDataList(List<LdapMappedGroupData> list) {
        if ( list == null ) {
            return null;
        }

        List<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData> list1 = new ArrayList<com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData>( list.size() );
        for ( LdapMappedGroupData ldapMappedGroupData : list ) {
            list1.add( ldapMappedGroupDataToBrokerLdapMappedGroupData( ldapMappedGroupData ) );
        }

        return list1;
    }

    /**
     * Builds a connector identity group from its converted mapped group data, selected flag and
     * the two counts, which are copied unchecked.
     */
    protected com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroupToBrokerLdapIdentityGroup(LdapIdentityGroup ldapIdentityGroup) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup ldapIdentityGroup1 = new com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToBrokerLdapMappedGroupDataList( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    /**
     * Converts the group map into a LinkedHashMap that keeps the source iteration order; the
     * capacity follows the same rule, for example 12 entries give 12 / 0.75 + 1 = 17.
     */
    protected Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> stringLdapIdentityGroupMapToBrokerStringLdapIdentityGroupMap(Map<String, LdapIdentityGroup> map) {
        if ( map == null ) {
            return null;
        }

        Map<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup> map1 = new LinkedHashMap<String, com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, LdapIdentityGroup> entry : map.entrySet() ) {
            String key = entry.getKey();
            // A null group value converts to null and the key is still kept.
            com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup value = ldapIdentityGroupToBrokerLdapIdentityGroup( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds connector user data field for field, the mirror of ldapUserDataToLdapUserData.
     */
    protected com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserDataToBrokerLdapUserData(LdapUserData ldapUserData) {
        if ( ldapUserData == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData1 = new com.vmware.vidm.usergroup.broker.connector.user.LdapUserData();

        ldapUserData1.setUserId( ldapUserData.getUserId() );
        ldapUserData1.setUser( ldapUserData.getUser() );
        ldapUserData1.setUserDn( ldapUserData.getUserDn() );
        ldapUserData1.setMail( ldapUserData.getMail() );
        ldapUserData1.setAdmin( ldapUserData.isAdmin() );
        ldapUserData1.setSelected( ldapUserData.isSelected() );

        return ldapUserData1;
    }

    /**
     * Converts a user list into a presized list of connector objects, keeping order, size and null
     * elements.
     */
    protected List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> ldapUserDataListToBrokerLdapUserDataList(List<LdapUserData> list) {
        if ( list == null ) {
            return null;
        }

        List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> list1 = new ArrayList<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData>( list.size() );
        for ( LdapUserData ldapUserData : list ) {
            list1.add( ldapUserDataToBrokerLdapUserData( ldapUserData ) );
        }

        return list1;
    }

    /**
     * Builds connector user info from the converted user list and the total count.
     */
    protected com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfoToBrokerIdentityUserInfo(IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfo1 = new com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo();

        identityUserInfo1.setUsers( ldapUserDataListToBrokerLdapUserDataList( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    /**
     * Converts the user map into a LinkedHashMap that keeps insertion order, with the same
     * capacity rule and null handling as the group map.
     */
    protected Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> stringIdentityUserInfoMapToBrokerStringIdentityUserInfoMap(Map<String, IdentityUserInfo> map) {
        if ( map == null ) {
            return null;
        }

        Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> map1 = new LinkedHashMap<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, IdentityUserInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo value = identityUserInfoToBrokerIdentityUserInfo( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds the connector identity collection. The maps are converted and always set, while the
     * three DN lists are copied only when present.
     */
    protected com.vmware.vidm.usergroup.broker.connector.IdentityCollection identityCollectionToBrokerIdentityCollection(IdentityCollection identityCollection) {
        if ( identityCollection == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.IdentityCollection identityCollection1 = new com.vmware.vidm.usergroup.broker.connector.IdentityCollection();

        // The maps are converted before the nested flag is set, the reverse of the forward
        // helper's order, but the resulting values are the same.
        identityCollection1.setIdentityGroupInfo( stringLdapIdentityGroupMapToBrokerStringLdapIdentityGroupMap( identityCollection.getIdentityGroupInfo() ) );
        identityCollection1.setIdentityUserInfo( stringIdentityUserInfoMapToBrokerStringIdentityUserInfoMap( identityCollection.getIdentityUserInfo() ) );
        identityCollection1.setIncludeNestedGroupsAndMembers( identityCollection.isIncludeNestedGroupsAndMembers() );
        // The same null rule as the forward direction: when a source list is null the target keeps
        // its default value instead of being set to null.
        List<String> list = identityCollection.getAllGroupsSelectedGroupDns();
        if ( list != null ) {
            identityCollection1.setAllGroupsSelectedGroupDns( new ArrayList<String>( list ) );
        }
        List<String> list1 = identityCollection.getGroupNameOnlyGroupDNs();
        if ( list1 != null ) {
            identityCollection1.setGroupNameOnlyGroupDNs( new ArrayList<String>( list1 ) );
        }
        List<String> list2 = identityCollection.getEntitledGroupsGroupDNs();
        if ( list2 != null ) {
            identityCollection1.setEntitledGroupsGroupDNs( new ArrayList<String>( list2 ) );
        }

        return identityCollection1;
    }
}
