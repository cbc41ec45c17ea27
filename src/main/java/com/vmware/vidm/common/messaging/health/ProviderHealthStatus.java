package com.vmware.vidm.common.messaging.health;

/**
 * Health of a messaging provider: the host it talks to and the state of that connection.
 */
public class ProviderHealthStatus {
    private MessagingState state = MessagingState.UNKNOWN;
    private String host;

    /**
     * Leaves state UNKNOWN and host null.
     */
    public ProviderHealthStatus() {}

    public ProviderHealthStatus(String host, MessagingState state) {
        this.host = host;
        this.state = state;
    }

    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }

    public MessagingState getState() {
        return state;
    }
    public void setState(MessagingState state) {
        this.state = state;
    }
}
