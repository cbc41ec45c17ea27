/*
 * Describes when an automatic sync runs: a frequency, a day of week and a time of day, with
 * defaults of weekly on Sunday at 23:55:00. Bean Validation annotations bound the time fields, but
 * none of the constructors, setters or the builder check them, so out-of-range values last until a
 * validator runs. A nested builder starts from the same defaults and copies its values onto a
 * fresh instance. Equality, hashing and toString all cover the same five fields.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.io.Serializable;

import org.apache.commons.lang3.builder.Builder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncSchedule implements Serializable {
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

    @JsonValue
    public String getName() {
      return name;
    }
  }

  /**
   * Declared here, separate from java.time.DayOfWeek. It serializes to its lowercase label, for
   * example "sunday".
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

    @JsonValue
    public String getName() {
      return name;
    }
  }

  private Frequency frequency;
  private DayOfWeek dayOfWeek;
  /**
   * Allowed range is 0 to 23. The message is a key that is looked up elsewhere, not text shown as
   * is.
   */
  @Min(value = 0, message = "syncschedule.hour.invalid")

  @Max(value = 23, message = "syncschedule.hour.invalid")
  private int hour;

  /**
   * Allowed range is 0 to 55, not 59: a value of 57 fails validation with the minutes key.
   */
  @Min(value = 0, message = "syncschedule.minutes.invalid")
  @Max(value = 55, message = "syncschedule.minutes.invalid")
  private int minutes;

  /**
   * Allowed range is 0 to 59.
   */
  @Min(value = 0, message = "syncschedule.seconds.invalid")
  @Max(value = 59, message = "syncschedule.seconds.invalid")
  private int seconds;

  public SyncSchedule() {
    this.frequency = Frequency.WEEKLY;
    this.dayOfWeek = DayOfWeek.SUNDAY;
    this.hour = 23;
    this.minutes = 55;
    this.seconds = 0;
  }

  /**
   * Calls this() first, so the day and time keep their defaults and only the frequency changes.
   * new SyncSchedule(DAILY) runs daily at 23:55:00, and its dayOfWeek stays SUNDAY.
   */
  public SyncSchedule(final Frequency frequency) {
    this();
    this.frequency = frequency;
  }

  public void setFrequency(final Frequency frequency) {
    this.frequency = frequency;
  }

  public void setDayOfWeek(final DayOfWeek dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public void setHour(final int hour) {
    this.hour = hour;
  }

  public void setMinutes(final int minutes) {
    this.minutes = minutes;
  }

  public void setSeconds(final int seconds) {
    this.seconds = seconds;
  }

  /**
   * Sets all three time fields together with no range checks. For example, setTimeOfDay(24, 60, 0)
   * is stored as given.
   */
  public void setTimeOfDay(final int hours, final int minutes, final int seconds) {
    this.hour = hours;
    this.minutes = minutes;
    this.seconds = seconds;
  }

  public Frequency getFrequency() {
    return this.frequency;
  }

  public DayOfWeek getDayOfWeek() {
    return this.dayOfWeek;
  }

  public int getHour() {
    return this.hour;
  }

  public int getMinutes() {
    return this.minutes;
  }

  public int getSeconds() {
    return this.seconds;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    final SyncSchedule that = (SyncSchedule) o;
    // Frequencies and days are enums, so comparing them by identity is correct, and null equals
    // null.
    return hour == that.hour && minutes == that.minutes && seconds == that.seconds && frequency == that.frequency
      && dayOfWeek == that.dayOfWeek;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, which keeps the equals and hashCode
    // contract.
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
    return "SyncSchedule[DayOfWeek=" + this.dayOfWeek + ", Hour=" + this.hour + ", Minute=" + this.minutes
      + ", Second=" + this.seconds + ", Frequency=" + this.frequency + "]";
  }

  /**
   * Fluent construction. Use aSyncSchedule() because the constructor is private, then chain the
   * with-methods and call build.
   */
  public static class SyncScheduleBuilder implements Builder<SyncSchedule> {

    private Frequency frequency;
    private DayOfWeek dayOfWeek;
    private int hour;
    private int minutes;
    private int seconds;

    /**
     * These defaults must match SyncSchedule's no-arg constructor, so that an unset builder field
     * gives the same schedule as new SyncSchedule().
     */
    private SyncScheduleBuilder() {
      this.frequency = Frequency.WEEKLY;
      this.dayOfWeek = DayOfWeek.SUNDAY;
      this.hour = 23;
      this.minutes = 55;
      this.seconds = 0;
    }

    public static SyncScheduleBuilder aSyncSchedule() {
      return new SyncScheduleBuilder();
    }

    public SyncScheduleBuilder withFrequency(final Frequency frequency) {
      this.frequency = frequency;
      return this;
    }

    public SyncScheduleBuilder withDayOfWeek(final DayOfWeek dayOfWeek) {
      this.dayOfWeek = dayOfWeek;
      return this;
    }

    public SyncScheduleBuilder withHour(final int hour) {
      this.hour = hour;
      return this;
    }

    public SyncScheduleBuilder withMinutes(final int minutes) {
      this.minutes = minutes;
      return this;
    }

    public SyncScheduleBuilder withSeconds(final int seconds) {
      this.seconds = seconds;
      return this;
    }

    @Override
    public SyncSchedule build() {
      // Makes a new instance on every call and overwrites all five fields, so the builder can be
      // reused and later with-calls do not change schedules already built.
      SyncSchedule syncSchedule = new SyncSchedule();
      syncSchedule.setDayOfWeek(this.dayOfWeek);
      syncSchedule.setFrequency(this.frequency);
      syncSchedule.setHour(this.hour);
      syncSchedule.setMinutes(this.minutes);
      syncSchedule.setSeconds(this.seconds);
      return syncSchedule;
    }
  }

}
