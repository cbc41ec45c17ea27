/*
 * Composite identity of a reminder event, built from useCase, tenantId and reminderId, with value
 * equality over all three. It serves as the map key in
 * ReminderDataService.updateProcessedReminderEvents and as the lookup argument for single events.
 */
package com.vmware.vidm.common.reminders;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * hashCode depends on the mutable fields, so a key must not be changed through its setters while
 * it sits in a hash-based map or set.
 */
public class ReminderEventKey {
    private String useCase;
    private String tenantId;
    private String reminderId;

    /**
     * Copies only the three identifying fields; due date, data and error play no part in the key.
     */
    public static ReminderEventKey fromReminderEvent(ReminderEvent reminderEvent) {
        return new ReminderEventKey(reminderEvent.getUseCase(), reminderEvent.getTenantId(), reminderEvent.getReminderId());
    }
    public ReminderEventKey(String useCase, String tenantId, String reminderId) {
        this.useCase = useCase;
        this.tenantId = tenantId;
        this.reminderId = reminderId;
    }

    @NotNull
    public String getUseCase() {
        return useCase;
    }

    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }

    @NotNull
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @NotNull
    public String getReminderId() {
        return reminderId;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails this check and returns false, and so does any object that is not a
        // ReminderEventKey.
        if (!(o instanceof ReminderEventKey)) return false;
        ReminderEventKey that = (ReminderEventKey) o;
        // Objects.equals treats two nulls as equal, so keys with a null in the same field still
        // match.
        return Objects.equals(useCase, that.useCase) && Objects.equals(tenantId, that.tenantId) && Objects.equals(reminderId, that.reminderId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields compared in equals, which keeps equal keys in the same hash
        // bucket; Objects.hash accepts null fields.
        return Objects.hash(useCase, tenantId, reminderId);
    }

    @Override
    public String toString() {
        return "ReminderEventKey{" +
                "useCase='" + useCase + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", reminderId='" + reminderId + '\'' +
                '}';
    }
}
