/*
 * Converts an LDAP directory sync schedule between two forms: the model-side
 * LdapDirectorySyncScheduleResult and the broker-side LdapDirectorySyncScheduleMedia. Each public
 * method builds a new wrapper and passes its nested SyncSchedule to a protected helper. That
 * helper copies hour, minutes and seconds, and translates the Frequency and DayOfWeek enums one
 * constant at a time. Unsuffixed helpers go from model to broker; helpers ending in "1" go the
 * other way. A null at any level stays null, and an enum constant with no matching case throws
 * IllegalArgumentException.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.LdapDirectorySyncScheduleMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncScheduleResult;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; the class holds no fields, so one instance serves every call
 * without shared state.
 */
@Component
public class LdapDirectorySyncScheduleMapperImpl implements LdapDirectorySyncScheduleMapper {

    @Override
    public LdapDirectorySyncScheduleMedia toLdapDirectorySyncScheduleMedia( LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult ) {
        // A null result maps to null rather than to an empty media object, so callers must handle
        // a null return.
        if ( ldapDirectorySyncScheduleResult == null ) {
            return null;
        }

        LdapDirectorySyncScheduleMedia ldapDirectorySyncScheduleMedia = new LdapDirectorySyncScheduleMedia();

        // The nested schedule is rebuilt as a new broker SyncSchedule rather than shared; a null
        // schedule is passed through as null by the helper.
        ldapDirectorySyncScheduleMedia.setSyncSchedule( syncScheduleToSyncSchedule( ldapDirectorySyncScheduleResult.getSyncSchedule() ) );

        return ldapDirectorySyncScheduleMedia;
    }

    @Override
    public LdapDirectorySyncScheduleResult toLdapDirectorySyncScheduleResult( LdapDirectorySyncScheduleMedia ldapDirectorySyncScheduleResult ) {
        if ( ldapDirectorySyncScheduleResult == null ) {
            return null;
        }

        LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult1 = new LdapDirectorySyncScheduleResult();

        // Uses the "1"-suffixed helper because the target needs the model SyncSchedule type; the
        // unsuffixed helper returns the broker type and would not fit here.
        ldapDirectorySyncScheduleResult1.setSyncSchedule( syncScheduleToSyncSchedule1( ldapDirectorySyncScheduleResult.getSyncSchedule() ) );

        return ldapDirectorySyncScheduleResult1;
    }

    /**
     * Maps each of the eight frequency constants to the broker constant of the same name, e.g.
     * SIX_HOURS becomes SyncSchedule.Frequency.SIX_HOURS; null returns null.
     */
    protected SyncSchedule.Frequency frequencyToFrequency( com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency frequency ) {
        if ( frequency == null ) {
            return null;
        }

        SyncSchedule.Frequency frequency1;

        switch ( frequency ) {
            case WEEKLY: frequency1 = SyncSchedule.Frequency.WEEKLY;
            break;
            case DAILY: frequency1 = SyncSchedule.Frequency.DAILY;
            break;
            case TWELVE_HOURS: frequency1 = SyncSchedule.Frequency.TWELVE_HOURS;
            break;
            case SIX_HOURS: frequency1 = SyncSchedule.Frequency.SIX_HOURS;
            break;
            case TWO_HOURS: frequency1 = SyncSchedule.Frequency.TWO_HOURS;
            break;
            case HOURLY: frequency1 = SyncSchedule.Frequency.HOURLY;
            break;
            case FIFTEEN_MINUTES: frequency1 = SyncSchedule.Frequency.FIFTEEN_MINUTES;
            break;
            case MANUALLY: frequency1 = SyncSchedule.Frequency.MANUALLY;
            break;
            // Reached only by a source constant not listed above, such as one added to the model
            // enum later; the message includes that constant's name.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + frequency );
        }

        return frequency1;
    }

    /**
     * Maps the seven weekday constants by name, e.g. WEDNESDAY to
     * SyncSchedule.DayOfWeek.WEDNESDAY; null stays null, and any other constant throws.
     */
    protected SyncSchedule.DayOfWeek dayOfWeekToDayOfWeek( com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek dayOfWeek ) {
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
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + dayOfWeek );
        }

        return dayOfWeek1;
    }

    /**
     * Copies a model schedule into a new broker schedule; the two enum fields go through the
     * translators above, so a null frequency or day stays null.
     */
    protected SyncSchedule syncScheduleToSyncSchedule( com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule syncSchedule ) {
        if ( syncSchedule == null ) {
            return null;
        }

        SyncSchedule syncSchedule1 = new SyncSchedule();

        syncSchedule1.setFrequency( frequencyToFrequency( syncSchedule.getFrequency() ) );
        syncSchedule1.setDayOfWeek( dayOfWeekToDayOfWeek( syncSchedule.getDayOfWeek() ) );
        // Hour, minutes and seconds are copied as-is with no range check, so an hour of 25 on the
        // source arrives unchanged on the target.
        syncSchedule1.setHour( syncSchedule.getHour() );
        syncSchedule1.setMinutes( syncSchedule.getMinutes() );
        syncSchedule1.setSeconds( syncSchedule.getSeconds() );

        return syncSchedule1;
    }

    /**
     * Reverse of frequencyToFrequency: broker frequency constants map by name to model constants,
     * and unknown ones throw IllegalArgumentException.
     */
    protected com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency frequencyToFrequency1( SyncSchedule.Frequency frequency ) {
        if ( frequency == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency frequency1;

        switch ( frequency ) {
            case WEEKLY: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.WEEKLY;
            break;
            case DAILY: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.DAILY;
            break;
            case TWELVE_HOURS: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.TWELVE_HOURS;
            break;
            case SIX_HOURS: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.SIX_HOURS;
            break;
            case TWO_HOURS: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.TWO_HOURS;
            break;
            case HOURLY: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.HOURLY;
            break;
            case FIFTEEN_MINUTES: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.FIFTEEN_MINUTES;
            break;
            case MANUALLY: frequency1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency.MANUALLY;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + frequency );
        }

        return frequency1;
    }

    /**
     * Reverse of dayOfWeekToDayOfWeek, from the broker weekday to the model weekday under the same
     * null and unknown-constant rules.
     */
    protected com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek dayOfWeekToDayOfWeek1( SyncSchedule.DayOfWeek dayOfWeek ) {
        if ( dayOfWeek == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek dayOfWeek1;

        switch ( dayOfWeek ) {
            case SUNDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.SUNDAY;
            break;
            case MONDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.MONDAY;
            break;
            case TUESDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.TUESDAY;
            break;
            case WEDNESDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.WEDNESDAY;
            break;
            case THURSDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.THURSDAY;
            break;
            case FRIDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.FRIDAY;
            break;
            case SATURDAY: dayOfWeek1 = com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek.SATURDAY;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + dayOfWeek );
        }

        return dayOfWeek1;
    }

    /**
     * Mirror of syncScheduleToSyncSchedule, used by toLdapDirectorySyncScheduleResult; it uses the
     * "1" enum translators, and hour, minutes and seconds are copied unchanged.
     */
    protected com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule syncScheduleToSyncSchedule1( SyncSchedule syncSchedule ) {
        if ( syncSchedule == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule syncSchedule1 = new com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule();

        syncSchedule1.setFrequency( frequencyToFrequency1( syncSchedule.getFrequency() ) );
        syncSchedule1.setDayOfWeek( dayOfWeekToDayOfWeek1( syncSchedule.getDayOfWeek() ) );
        syncSchedule1.setHour( syncSchedule.getHour() );
        syncSchedule1.setMinutes( syncSchedule.getMinutes() );
        syncSchedule1.setSeconds( syncSchedule.getSeconds() );

        return syncSchedule1;
    }
}
