/*
 * Holds the LDAP timestamp formatter, which prints e.g. 20200315145920.0Z with one fractional
 * digit and a literal Z, and the year-1 sentinel that DateUtils.getTimeMinusDuration returns
 * unadjusted.
 */
package com.vmware.vidm.dirsynclib.utils;

import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;

public class DateFormatConstants {

    //Date format is e.g., YYYYMMDDHHMMSS.S'Z'
    public static final DateTimeFormatter LDAP_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss.S'Z'");

    public static final LocalDateTime LDAP_MIN_SYNC_DATETIME =
            LocalDateTime.of(1, Month.JANUARY, 1, 0, 0);

    private DateFormatConstants() {
    }
}
