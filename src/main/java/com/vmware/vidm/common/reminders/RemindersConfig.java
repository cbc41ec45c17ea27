package com.vmware.vidm.common.reminders;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Base configuration for reminder publisher and consumer.
 */
public class RemindersConfig {

    /**
     * Frequency at which the system will scan for potential reminders to enqueue for publish
     */
    private Duration reminderScanFrequency;
    /**
     * Duration at which a pending reminder for an user task must be published from initiation of the task;
     * this would be the same frequency at which actual reminders are sent to the receiver if they fail to
     * do the task
     */
    private List<Duration> reminderSendingCadence;
    /**
     * Limit the amount of potential reminders to fetch in one page from the database based on a scan.
     */
    private int pageLimit;
    /**
     * Indicates how long reminder records potentially published (or failed publishing) to the receiver
     * will linger in the database before it can be removed
     */
    private Duration recordTtl;

    /**
     * Indicate whether to disable reminders globally
     */
    private boolean disabled;

    /**
     * Stores the cadence list by reference, without copying it. Later changes the caller makes to
     * that list stay visible through getReminderSendingCadence.
     */
    public RemindersConfig(Duration reminderScanFrequency, List<Duration> reminderSendingCadence,
            Duration recordTtl, int pageLimit, boolean disabled) {
        this.reminderScanFrequency = reminderScanFrequency;
        this.reminderSendingCadence = reminderSendingCadence;
        this.recordTtl = recordTtl;
        this.pageLimit = pageLimit;
        this.disabled = disabled;
    }

    public Duration getReminderScanFrequency() {
        return reminderScanFrequency;
    }

    public void setReminderScanFrequency(Duration reminderScanFrequency) {
        this.reminderScanFrequency = reminderScanFrequency;
    }

    /**
     * Returns a read-only view, not a copy. Callers cannot modify the list through it, but they
     * still see changes to the list that was passed in. A null cadence makes this throw
     * NullPointerException.
     */
    public List<Duration> getReminderSendingCadence() {
        return Collections.unmodifiableList(reminderSendingCadence);
    }

    public void setReminderSendingCadence(List<Duration> reminderSendingCadence) {
        this.reminderSendingCadence = reminderSendingCadence;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public Duration getRecordTtl() {
        return recordTtl;
    }

    public void setRecordTtl(Duration recordTtl) {
        this.recordTtl = recordTtl;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    /**
     * The with* methods change this instance and return it for chaining. No new config is created,
     * so every holder of the reference sees the change. withDisabled is the only way to change the
     * disabled flag after construction.
     */
    public RemindersConfig withReminderScanFrequency(Duration reminderScanFrequency) {
        this.reminderScanFrequency = reminderScanFrequency;
        return this;
    }

    public RemindersConfig withReminderSendingCadence(List<Duration> reminderSendingCadence) {
        this.reminderSendingCadence = reminderSendingCadence;
        return this;
    }

    public RemindersConfig withRecordTtl(Duration recordTtl) {
        this.recordTtl = recordTtl;
        return this;
    }

    public RemindersConfig withDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public RemindersConfig withPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
        return this;
    }
}
