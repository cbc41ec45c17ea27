/*
 * Converts LDAP sync-execution records from the model layer into connector media objects, one
 * record or one list at a time. Each list method builds a same-sized ArrayList by calling the
 * matching single-object method for every element, so a null list yields null and a null element
 * yields a null entry. Enum values cross between the two packages in one of two ways: an explicit
 * constant-by-constant switch, or, for user and group operations, the constant's name string. Once
 * the fields of a sync execution are copied, the inherited post-mapping hook receives both the
 * source and the result.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.SyncExecutionGroupMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMethod;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionUserMedia;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroup;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionUser;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SyncExecutionMapperImpl extends SyncExecutionMapper {

    /**
     * Returns null for a null source. Otherwise the result message key is written twice, as
     * syncResult and as syncResultMessageKey, and the sync start time becomes the timestamp.
     */
    @Override
    public SyncExecutionMedia toSyncExecutionMedia(LdapSyncExecutionWithCounts syncExecutionTO) {
        if ( syncExecutionTO == null ) {
            return null;
        }

        SyncExecutionMedia syncExecutionMedia = new SyncExecutionMedia();

        syncExecutionMedia.setSyncResult( syncExecutionTO.getSyncResultMessageKey() );
        syncExecutionMedia.setTimeStamp( syncExecutionTO.getSyncStartTime() );
        // A null alert count leaves numAlerts at the media object's initial value instead of
        // failing on unboxing.
        if ( syncExecutionTO.getNumAlerts() != null ) {
            syncExecutionMedia.setNumAlerts( syncExecutionTO.getNumAlerts().intValue() );
        }
        syncExecutionMedia.setSyncExecutionMethod( syncExecutionMethodToSyncExecutionMethod( syncExecutionTO.getSyncExecutionMethod() ) );
        syncExecutionMedia.setSyncResultMessageKey( syncExecutionTO.getSyncResultMessageKey() );
        syncExecutionMedia.setSyncExecutionUuid( syncExecutionTO.getSyncExecutionUuid() );
        String[] keyArgs = syncExecutionTO.getKeyArgs();
        // The array is copied, so later writes to the source's key arguments do not show up in the
        // media object; a null array leaves keyArgs unset.
        if ( keyArgs != null ) {
            syncExecutionMedia.setKeyArgs( Arrays.copyOf( keyArgs, keyArgs.length ) );
        }
        syncExecutionMedia.setSuccess( syncExecutionTO.isSuccess() );

        // Runs after every field is set, so the hook sees a fully populated media object and may
        // overwrite any field.
        postMappingSyncExecutionMedia( syncExecutionTO, syncExecutionMedia );

        return syncExecutionMedia;
    }

    @Override
    public List<SyncExecutionMedia> toSyncExecutionMediaList(List<LdapSyncExecutionWithCounts> list) {
        if ( list == null ) {
            return null;
        }

        List<SyncExecutionMedia> list1 = new ArrayList<SyncExecutionMedia>( list.size() );
        for ( LdapSyncExecutionWithCounts ldapSyncExecutionWithCounts : list ) {
            list1.add( toSyncExecutionMedia( ldapSyncExecutionWithCounts ) );
        }

        return list1;
    }

    @Override
    public List<SyncExecutionUserMedia> toSyncExecutionUserMediaList(List<LdapSyncExecutionUser> list) {
        if ( list == null ) {
            return null;
        }

        List<SyncExecutionUserMedia> list1 = new ArrayList<SyncExecutionUserMedia>( list.size() );
        for ( LdapSyncExecutionUser ldapSyncExecutionUser : list ) {
            list1.add( ldapSyncExecutionUserToSyncExecutionUserMedia( ldapSyncExecutionUser ) );
        }

        return list1;
    }

    @Override
    public List<SyncExecutionGroupMedia> toSyncExecutionGroupMediaList(List<LdapSyncExecutionGroup> list) {
        if ( list == null ) {
            return null;
        }

        List<SyncExecutionGroupMedia> list1 = new ArrayList<SyncExecutionGroupMedia>( list.size() );
        for ( LdapSyncExecutionGroup ldapSyncExecutionGroup : list ) {
            list1.add( ldapSyncExecutionGroupToSyncExecutionGroupMedia( ldapSyncExecutionGroup ) );
        }

        return list1;
    }

    /**
     * Maps each model sync method to the connector constant of the same name. A model constant
     * with no case here throws IllegalArgumentException, so a newly added constant needs a new
     * case.
     */
    protected SyncExecutionMethod syncExecutionMethodToSyncExecutionMethod(com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod syncExecutionMethod) {
        if ( syncExecutionMethod == null ) {
            return null;
        }
        
        switch ( syncExecutionMethod ) {
            case BATCH: return SyncExecutionMethod.BATCH;
            case FULL: return SyncExecutionMethod.FULL;
            case BATCH_DIFF: return SyncExecutionMethod.BATCH_DIFF;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + syncExecutionMethod );
        }
    }

    protected SyncExecutionUserMedia ldapSyncExecutionUserToSyncExecutionUserMedia(LdapSyncExecutionUser ldapSyncExecutionUser) {
        if ( ldapSyncExecutionUser == null ) {
            return null;
        }

        SyncExecutionUserMedia syncExecutionUserMedia = new SyncExecutionUserMedia();

        // The operation is sent as its enum constant's name() string; a null operation leaves the
        // field unset.
        if ( ldapSyncExecutionUser.getOperation() != null ) {
            syncExecutionUserMedia.setOperation( ldapSyncExecutionUser.getOperation().name() );
        }
        syncExecutionUserMedia.setName( ldapSyncExecutionUser.getName() );

        return syncExecutionUserMedia;
    }

    protected SyncExecutionGroupMedia ldapSyncExecutionGroupToSyncExecutionGroupMedia(LdapSyncExecutionGroup ldapSyncExecutionGroup) {
        if ( ldapSyncExecutionGroup == null ) {
            return null;
        }

        SyncExecutionGroupMedia syncExecutionGroupMedia = new SyncExecutionGroupMedia();

        // Uses the same name-string conversion as for users, and apart from the types, groups are
        // mapped exactly like users.
        if ( ldapSyncExecutionGroup.getOperation() != null ) {
            syncExecutionGroupMedia.setOperation( ldapSyncExecutionGroup.getOperation().name() );
        }
        syncExecutionGroupMedia.setName( ldapSyncExecutionGroup.getName() );

        return syncExecutionGroupMedia;
    }
}
