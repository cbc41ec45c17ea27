/*
 * Converts read-only info between its media form and its database entity, translating the status
 * and reason enums in each direction through small helper methods. Each helper maps constants by
 * matching name and returns null for null. Any constant without a case throws
 * IllegalArgumentException, so a constant added to one enum but not to these switches makes
 * conversion fail at run time.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ReadOnlyInfoMedia;
import com.vmware.vidm.accesscontrol.ReadOnlyReasonTO;
import com.vmware.vidm.accesscontrol.ReadOnlyStatusTO;
import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;
import com.vmware.vidm.accesscontrol.model.ReadOnlyReason;
import com.vmware.vidm.accesscontrol.model.ReadOnlyStatus;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so it can be injected as well as reached through INSTANCE.
 */
@Component
public class ReadOnlyInfoMapperImpl implements ReadOnlyInfoMapper {

    /**
     * Builds the entity from the media by copying only status and reason.
     */
    @Override
    public ReadOnlyInfoDb toReadOnlyInfo(ReadOnlyInfoMedia readOnlyInfo) {
        if ( readOnlyInfo == null ) {
            return null;
        }

        ReadOnlyInfoDb readOnlyInfoDb = new ReadOnlyInfoDb();

        // Status and reason are converted separately, so either one may be null in the result
        // while the other is set.
        readOnlyInfoDb.setStatus( readOnlyStatusTOToReadOnlyStatus( readOnlyInfo.getStatus() ) );
        readOnlyInfoDb.setReason( readOnlyReasonTOToReadOnlyReason( readOnlyInfo.getReason() ) );

        return readOnlyInfoDb;
    }

    /**
     * Inverse of toReadOnlyInfo: builds the media from the entity's status and reason in the same
     * way.
     */
    @Override
    public ReadOnlyInfoMedia toReadOnlyInfoMedia(ReadOnlyInfoDb readOnlyInfo) {
        if ( readOnlyInfo == null ) {
            return null;
        }

        ReadOnlyInfoMedia readOnlyInfoMedia = new ReadOnlyInfoMedia();

        readOnlyInfoMedia.setStatus( readOnlyStatusToReadOnlyStatusTO( readOnlyInfo.getStatus() ) );
        readOnlyInfoMedia.setReason( readOnlyReasonToReadOnlyReasonTO( readOnlyInfo.getReason() ) );

        return readOnlyInfoMedia;
    }

    /**
     * Translates ON to ON and OFF to OFF between the transfer and model status enums.
     */
    protected ReadOnlyStatus readOnlyStatusTOToReadOnlyStatus( ReadOnlyStatusTO readOnlyStatusTO ) {
        if ( readOnlyStatusTO == null ) {
            return null;
        }

        ReadOnlyStatus readOnlyStatus;

        switch ( readOnlyStatusTO ) {
            case ON: readOnlyStatus = ReadOnlyStatus.ON;
            break;
            case OFF: readOnlyStatus = ReadOnlyStatus.OFF;
            break;
            // Reached only by a constant with no case above; the method fails rather than picking
            // a value.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + readOnlyStatusTO );
        }

        return readOnlyStatus;
    }

    /**
     * Translates MIGRATION and DEFAULT between the transfer and model reason enums and throws on
     * any other constant.
     */
    protected ReadOnlyReason readOnlyReasonTOToReadOnlyReason( ReadOnlyReasonTO readOnlyReasonTO ) {
        if ( readOnlyReasonTO == null ) {
            return null;
        }

        ReadOnlyReason readOnlyReason;

        switch ( readOnlyReasonTO ) {
            case MIGRATION: readOnlyReason = ReadOnlyReason.MIGRATION;
            break;
            case DEFAULT: readOnlyReason = ReadOnlyReason.DEFAULT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + readOnlyReasonTO );
        }

        return readOnlyReason;
    }

    /**
     * Reverse status translation, with the same behaviour for null and unknown constants.
     */
    protected ReadOnlyStatusTO readOnlyStatusToReadOnlyStatusTO( ReadOnlyStatus readOnlyStatus ) {
        if ( readOnlyStatus == null ) {
            return null;
        }

        ReadOnlyStatusTO readOnlyStatusTO;

        switch ( readOnlyStatus ) {
            case ON: readOnlyStatusTO = ReadOnlyStatusTO.ON;
            break;
            case OFF: readOnlyStatusTO = ReadOnlyStatusTO.OFF;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + readOnlyStatus );
        }

        return readOnlyStatusTO;
    }

    /**
     * Reverse reason translation, with the same behaviour for null and unknown constants.
     */
    protected ReadOnlyReasonTO readOnlyReasonToReadOnlyReasonTO( ReadOnlyReason readOnlyReason ) {
        if ( readOnlyReason == null ) {
            return null;
        }

        ReadOnlyReasonTO readOnlyReasonTO;

        switch ( readOnlyReason ) {
            case MIGRATION: readOnlyReasonTO = ReadOnlyReasonTO.MIGRATION;
            break;
            case DEFAULT: readOnlyReasonTO = ReadOnlyReasonTO.DEFAULT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + readOnlyReason );
        }

        return readOnlyReasonTO;
    }
}
