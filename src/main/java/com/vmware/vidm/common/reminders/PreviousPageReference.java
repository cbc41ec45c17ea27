package com.vmware.vidm.common.reminders;

// Page reference to be used by an implementation of ReminderDataService to dictate paging.
public interface PreviousPageReference {
  // Return true if another page of data is available.
  boolean hasNextPage();
}
