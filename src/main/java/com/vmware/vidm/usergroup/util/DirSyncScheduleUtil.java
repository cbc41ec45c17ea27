/*
 * Works out the next sync time from a schedule's frequency, as a LocalDateTime read in UTC.
 * populateLdapSyncSchedule first clears the fields that do not apply to the chosen frequency. It
 * then serializes the schedule onto the LdapSyncSchedule and computes the next time from the
 * current clock, so the stored JSON and the stored time come from the same normalized schedule.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

public class DirSyncScheduleUtil {

    private DirSyncScheduleUtil() {}

    public static LocalDateTime calculateNextSyncTime(long startTimeInMillis, SyncSchedule syncSchedule) {
        // The milliseconds are truncated to whole seconds and read as UTC, so any part of a second
        // is dropped.
        LocalDateTime now = LocalDateTime.ofEpochSecond(startTimeInMillis / 1000, 0, ZoneOffset.UTC);
        return switch (syncSchedule.getFrequency()) {
            case FIFTEEN_MINUTES -> now.plusMinutes(15);
            case HOURLY -> now.plusHours(1);
            case TWO_HOURS -> now.plusHours(2);
            case SIX_HOURS -> now.plusHours(6);
            case TWELVE_HOURS -> now.plusHours(12);
            case DAILY -> {
                final LocalDateTime dailySyncTime = now.withHour(syncSchedule.getHour())
                        .withMinute(syncSchedule.getMinutes())
                        .withSecond(0);
                // If today's slot has passed, the next slot is tomorrow. For example, at 10:30 a
                // 09:00 schedule gives 09:00 the next day, and at 08:00 it gives 09:00 today. If
                // now falls exactly on the slot, isAfter is false and today's slot is used.
                yield now.isAfter(dailySyncTime) ? dailySyncTime.plusDays(1) : dailySyncTime;
            }
            case WEEKLY -> {
                // nextOrSame keeps today when today is the scheduled day. If that slot has already
                // passed, a week is added. For example, Monday 10:00 with a Monday 09:00 schedule
                // gives 09:00 the following Monday.
                final LocalDateTime weeklySyncTime = now
                        .with(TemporalAdjusters.nextOrSame(getDayOfWeek(syncSchedule.getDayOfWeek())))
                        .withHour(syncSchedule.getHour())
                        .withMinute(syncSchedule.getMinutes())
                        .withSecond(0);
                yield now.isAfter(weeklySyncTime) ? weeklySyncTime.plusDays(7) : weeklySyncTime;
            }
            // A manual schedule has no next time, so null is stored as the next sync time.
            case MANUALLY -> null;
        };
    }

    private static DayOfWeek getDayOfWeek(SyncSchedule.DayOfWeek dayOfWeek) {
        return switch (dayOfWeek) {
            case SUNDAY -> DayOfWeek.SUNDAY;
            case MONDAY -> DayOfWeek.MONDAY;
            case TUESDAY -> DayOfWeek.TUESDAY;
            case WEDNESDAY -> DayOfWeek.WEDNESDAY;
            case THURSDAY -> DayOfWeek.THURSDAY;
            case FRIDAY -> DayOfWeek.FRIDAY;
            case SATURDAY -> DayOfWeek.SATURDAY;
        };
    }

    public static LdapSyncSchedule populateLdapSyncSchedule(SyncSchedule newSyncSchedule,
            LdapSyncSchedule currentSyncSchedule) {
        if (newSyncSchedule == null) {
            return currentSyncSchedule;
        }
        if (newSyncSchedule.getFrequency() != SyncSchedule.Frequency.WEEKLY
                && newSyncSchedule.getFrequency() != SyncSchedule.Frequency.DAILY) {
            // Only daily and weekly schedules use a time of day, so other frequencies have their
            // time zeroed before serialization.
            newSyncSchedule.setHour(0);
            newSyncSchedule.setMinutes(0);
            newSyncSchedule.setSeconds(0);
        }
        if (newSyncSchedule.getFrequency() != SyncSchedule.Frequency.WEEKLY) {
            newSyncSchedule.setDayOfWeek(null);
        }
        // currentSyncSchedule must be non-null whenever newSyncSchedule is non-null.
        currentSyncSchedule.setSyncSchedule(JsonParser.writeObjectAsJsonString(newSyncSchedule));
        currentSyncSchedule.setNextSyncTime(calculateNextSyncTime(System.currentTimeMillis(), newSyncSchedule));
        return currentSyncSchedule;
    }

}
