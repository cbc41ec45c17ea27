package com.vmware.vidm.dirsynclib.model.directorysync;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a result with the alerts raised while producing it.
 */
public final class WithAlerts<T> {
    /**
     * Payload might be null
     */
    private final T payload;

    /**
     * Alerts should not be null
     */
    private final List<Alert> alerts;

    /**
     * Construct with payload and alerts
     */
    public WithAlerts(T payload, List<Alert> alerts) {
        // The list is stored without a copy, so changes the caller makes to it stay visible here.
        Preconditions.checkNotNull(alerts);
        this.payload = payload;
        this.alerts = alerts;
    }

    /**
     * Construct without payload and no alert.
     */
    public WithAlerts() {
        this.payload = null;
        // A mutable list, so alerts can be appended after construction.
        this.alerts = new ArrayList<>();
    }

    public T getPayload() {
        return payload;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
