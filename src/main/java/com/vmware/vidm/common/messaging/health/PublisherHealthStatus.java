/*
 * Mutable holder for a publisher's health snapshot: connection state, destination and message
 * count, filled through the full constructor or through the setters.
 */
package com.vmware.vidm.common.messaging.health;

public class PublisherHealthStatus {    
    /**
     * Starts as UNKNOWN, so an instance built with the no-arg constructor still has a non-null
     * state.
     */
    private MessagingState state            = MessagingState.UNKNOWN;
    private String facility;
    private long messageCount;

    public PublisherHealthStatus() {}

    public PublisherHealthStatus(MessagingState state, String facility, long messageCount) {
        this.state = state;
        this.facility = facility;
        this.messageCount = messageCount;
    }

    /**
     * The destination accessors read and write the facility field; no separate destination field
     * exists.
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
}
