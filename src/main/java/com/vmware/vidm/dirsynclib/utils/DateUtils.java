package com.vmware.vidm.dirsynclib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {
    private DateUtils() {
    }

    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Format the last successful sync time from YYYY-MM-DDTHH:MM:SS format to UTC time.
     * Then subtract 'duration' time from the UTC time.
     * 
     * @param dateTime Date time
     * @param durationTime Duration to subtract
     * 
     * @return Date and time in UTC
     */
    public static ZonedDateTime getTimeMinusDuration(final LocalDateTime dateTime,
            final Duration durationTime) {

        // The local time is read as UTC, not converted from the server zone: 2020-03-15T14:59:20
        // becomes 14:59:20Z.
        ZonedDateTime zonedDateTime =
                dateTime.atZone(ZoneId.of("UTC").normalized());

        if (DateFormatConstants.LDAP_MIN_SYNC_DATETIME.equals(dateTime)) {
            //default system time in UTC. No need to adjust anything.
            return zonedDateTime;
        }

        // For example 10:00Z minus a 5 minute duration gives 09:55Z.
        return zonedDateTime.minus(durationTime);
    }

    /**
     * Format time to string pattern 'Generalized Time': e.g. YYYYMMDDHHMMSS.S'Z'.
     */
    public static String formatToGeneralizedTime(final ZonedDateTime zonedDateTime) {
        //Date format is YYYYMMDDHHMMSS.S'Z' 
        return zonedDateTime.format(DateFormatConstants.LDAP_DATE_FORMAT);
    }

    /**
     * Returns whether the account is locked depending on whether the
     * current date is after the lock date or not.  The given date string
     * is assumed to be in the UTC time zone.
     *
     * The format of the date string is assumed to be
     *   yyyyMMddHHmmss'Z'
     * i.e.  year, followed by month, followed by day of month,
     * followed by 24 hour, minutes, seconds, followed by literal Z
     * character.  Example:   20200315145920Z
     *
     * In the case where a date string that does not conform to
     * the specified format is passed in a warning is
     * logged and false is returned.
     *
     * @param disabled String date string in format provided above.  i.e. yyyyMMddHHmmss'Z') 
     *                 i.e. yyyy, MM and dd are full date, HH:mm:ss is HH 24 hour 00 to 23, 
     *                 mm 00-59, ss 00-59
     *
     * @return String "true" if locked or "false" if not locked
     */
    public static String evaluateLockStatus(String disabled) {

        try {
            // A new formatter per call, since SimpleDateFormat keeps parse state and must not be
            // shared across threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            sdf.setLenient(false);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A null string makes parse throw NullPointerException, which is not caught here.
            Date lockDate = sdf.parse(disabled);
            Date now = new Date();

            // "true" only once now is strictly after the lock date; the same instant gives
            // "false".
            return String.valueOf(now.after(lockDate));
        } catch (ParseException e) {
            logger.warn("Error parsing pwdAccountLockedTime, treating as locked: {}", disabled);
            // Unparseable input returns "false".
            return String.valueOf(false);
        }
    }
}
