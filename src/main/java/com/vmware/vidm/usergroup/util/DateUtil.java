package com.vmware.vidm.usergroup.util;

import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DateUtil {

    private DateUtil() {}

    /**
     * Calculates remaining retention period time based on servers local date and UTC TimeZone
     * Algorithm for collection of remaining period
     * 1. we encapsulate localStartTime as UTC zoned time ObjectZone
     * 2. we plus retention period to UTC ObjectZone (expiration time in UTC)
     * 3. we compare current UTC serverZoned time with expiration UTC ZonedTime
     * 4a. if server ZonedTime is after expiration ZonedTime expiration time, it's expired, so return zero period
     * 4b. if server ZonedTime is before expiration ZonedTime, we return period between current and expiration date
     *
     * @param retentionPeriod  Object {@link Period}
     * @param localStartDate   {@link LocalDateTime}  Object encapsulating point in time to start measure
     * @return remaining period
     */
    public static Period calculateRemainingRetentionPeriod(final Period retentionPeriod, final LocalDateTime localStartDate) {
        // A null period gives null, not Period.ZERO, so callers must tell "no retention" apart
        // from "expired".
        if (retentionPeriod == null) {
            return null;
        }
        ZonedDateTime startDate = getUtcZonedDateTime(localStartDate);

        ZonedDateTime expirationDate = startDate.plus(retentionPeriod);

        ZonedDateTime now = ZonedDateTime.now(startDate.getZone());
        if (now.isAfter(expirationDate)) {
            return Period.ZERO;
        } else {
            // Only dates are compared, so time of day is dropped. Expiry at 08:00 tomorrow with
            // now at 20:00 today gives P1D, although only 12 hours remain.
            return Period.between(now.toLocalDate(), expirationDate.toLocalDate());
        }
    }

    /**
     * A null period string counts as never expired. Text that is not ISO-8601 (e.g. "P30D") makes
     * Period.parse throw DateTimeParseException.
     */
    public static boolean isExpiredRetentionPeriod(final String periodTime, final LocalDateTime localStartDate) {
        if (periodTime == null) {
            return false;
        }
        Period period = Period.parse(periodTime);

        ZonedDateTime startDate = getUtcZonedDateTime(localStartDate);

        ZonedDateTime expirationDate = startDate.plus(period);

        return expirationDate.isBefore(ZonedDateTime.now(expirationDate.getZone()));
    }

    /**
     * Attaches UTC to the wall-clock value without shifting it, so the LocalDateTime must already
     * be UTC time. A null date throws.
     */
    private static ZonedDateTime getUtcZonedDateTime(final LocalDateTime date) {
        ZoneId zoneId = ZoneId.of("UTC").normalized();
        return date.atZone(zoneId);
    }

}
