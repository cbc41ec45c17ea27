/*
 * Mutable holder for a subscriber's health snapshot. It holds the state, destination and message
 * count, plus a free-text detail and a consecutive-error count, and is populated only through
 * setters.
 */
package com.vmware.vidm.common.messaging.health;

public class SubscriberHealthStatus {    
    /**
     * Stays UNKNOWN until setState is called.
     */
    private MessagingState state            = MessagingState.UNKNOWN;
    private String detailedStatus;
    private String facility;
    private long messageCount;
    /**
     * Number of errors in a row; this class only stores the value it is given.
     */
    private long errorsInARow;

    /**
     * The destination is kept in the facility field.
     */
    public String getDestination() {
        return facility;
    }

    public void setDestination(String facility) {
        this.facility = facility;
    }
    
    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    public MessagingState getState() {
        return state;
    }

    public void setState(MessagingState state) {
        this.state = state;
    }

    public String getDetailedStatus() {
        return detailedStatus;
    }

    public void setDetailedStatus(String detailedStatus) {
        this.detailedStatus = detailedStatus;
    }

    public long getErrorsInARow() {
        return errorsInARow;
    }

    public void setErrorsInARow(long errorsInARow) {
        this.errorsInARow = errorsInARow;
    }
}
