/*
 * Describes when a directory sync runs: a frequency, a day of the week, and a time of day given as
 * hour, minute and second. The defaults are weekly, on Sunday, at 23:55:00. Bean Validation
 * annotations bound the time fields, but the setters do no checking, so the bounds only apply when
 * a validator is run on the object. A schedule can be built through the constructors and setters
 * or through the nested builder, whose defaults match the fields. equals and hashCode both use all
 * five fields.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import org.apache.commons.lang3.builder.Builder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SyncSchedule {

    /**
     * Each constant carries a lower camel case name returned by getName, while toString still
     * gives the constant name, so TWELVE_HOURS maps to "twelveHours".
     */
    public enum Frequency {
        WEEKLY("weekly"),
        DAILY("daily"),
        TWELVE_HOURS("twelveHours"),
        SIX_HOURS("sixHours"),
        TWO_HOURS("twoHours"),
        HOURLY("hourly"),
        FIFTEEN_MINUTES("fifteenMinutes"),
        MANUALLY("manually");

        private String name;

        Frequency(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * This nested enum, not java.time.DayOfWeek, is what the simple name DayOfWeek means inside
     * this class. getName gives lowercase text, such as "sunday" for SUNDAY.
     */
    public enum DayOfWeek {
        SUNDAY("sunday"),
        MONDAY("monday"),
        TUESDAY("tuesday"),
        WEDNESDAY("wednesday"),
        THURSDAY("thursday"),
        FRIDAY("friday"),
        SATURDAY("saturday");

        private String name;

        DayOfWeek(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private Frequency frequency = Frequency.WEEKLY;
    private DayOfWeek dayOfWeek = DayOfWeek.SUNDAY;
    /**
     * A validator accepts hour values 0 through 23 and reports syncschedule.hour.invalid for
     * anything else, such as 24.
     */
    @Min(value = 0, message = "syncschedule.hour.invalid")
    @Max(value = 23, message = "syncschedule.hour.invalid")
    private int hour = 23;
    /**
     * Minutes are bounded at 55 rather than 59, so a validator rejects 57 with
     * syncschedule.minutes.invalid.
     */
    @Min(value = 0, message = "syncschedule.minutes.invalid")
    @Max(value = 55, message = "syncschedule.minutes.invalid")
    private int minutes = 55;
    @Min(value = 0, message = "syncschedule.seconds.invalid")
    @Max(value = 59, message = "syncschedule.seconds.invalid")
    private int seconds = 0;

    public SyncSchedule() {
        // Empty constructor
    }

    /**
     * Only the frequency is set, so the day, hour, minutes and seconds keep their defaults of
     * Sunday, 23, 55 and 0.
     */
    public SyncSchedule(Frequency frequency) {
        this.frequency = frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public void setDayOfWeek(DayOfWeek dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /**
     * Sets all three parts at once without range checks, so out-of-range values surface only when
     * the object is validated.
     */
    public void setTimeOfDay(int hour, int minutes, int seconds) {
        this.hour = hour;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public int getHour() {
        return hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // SyncSchedule, even when all fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncSchedule that = (SyncSchedule) o;
        // The enum fields can be compared with == because each enum constant exists only once.
        return hour == that.hour && minutes == that.minutes && seconds == that.seconds && frequency
                == that.frequency && dayOfWeek == that.dayOfWeek;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal schedules always produce the same hash
        // code.
        return new HashCodeBuilder(17, 37)
                .append(frequency)
                .append(dayOfWeek)
                .append(hour)
                .append(minutes)
                .append(seconds)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints the enum constant names, such as WEEKLY, not the getName text such as "weekly".
        return "SyncSchedule[" + "DayOfWeek=" + dayOfWeek + ", Hour=" + hour + ", Minute=" + minutes + ", Second=" +
                seconds + ", Frequency=" + frequency + ']';
    }

    /**
     * The builder's defaults repeat those of SyncSchedule's fields, so a change to one set of
     * defaults must be made in the other too.
     */
    public static class SyncScheduleBuilder implements Builder<SyncSchedule> {
        private Frequency frequency = Frequency.WEEKLY;
        private DayOfWeek dayOfWeek = DayOfWeek.SUNDAY;
        private int hour = 23;
        private int minutes = 55;
        private int seconds = 0;

        /**
         * Private, so a builder can only be obtained through aSyncSchedule.
         */
        private SyncScheduleBuilder() {

        }

        public static SyncScheduleBuilder aSyncSchedule() {
            return new SyncScheduleBuilder();
        }

        public SyncScheduleBuilder withFrequency(Frequency frequency) {
            this.frequency = frequency;
            return this;
        }

        public SyncScheduleBuilder withDayOfWeek(DayOfWeek dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
            return this;
        }

        /**
         * Despite the plural name, this sets the single hour field.
         */
        public SyncScheduleBuilder withHours(int hour) {
            this.hour = hour;
            return this;
        }

        public SyncScheduleBuilder withMinutes(int minutes) {
            this.minutes = minutes;
            return this;
        }

        public SyncScheduleBuilder withSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        @Override
        public SyncSchedule build() {
            // Each call creates a new schedule from the builder's current values, so one builder
            // can produce several independent objects.
            SyncSchedule syncSchedule = new SyncSchedule();
            syncSchedule.setDayOfWeek(dayOfWeek);
            syncSchedule.setFrequency(frequency);
            syncSchedule.setHour(hour);
            syncSchedule.setMinutes(minutes);
            syncSchedule.setSeconds(seconds);
            return syncSchedule;
        }
    }
    
}
