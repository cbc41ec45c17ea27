/*
 * Holds one page of reminder events together with the reference whose hasNextPage tells the caller
 * whether to request another page, passing it back as the previous page reference.
 */
package com.vmware.vidm.common.reminders;

import java.util.List;

public class ReminderEventResult {
    private List<ReminderEvent> reminderEvents;
    private PreviousPageReference previousPageReference;

    public ReminderEventResult(List<ReminderEvent> reminderEvents,
                               PreviousPageReference previousPageReference) {
        this.reminderEvents = reminderEvents;
        this.previousPageReference = previousPageReference;
    }


    public List<ReminderEvent> getReminderEvents() {
        return reminderEvents;
    }

    public PreviousPageReference getPreviousPageReference() {
        return previousPageReference;
    }
}
