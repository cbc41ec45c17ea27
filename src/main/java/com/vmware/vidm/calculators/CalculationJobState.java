package com.vmware.vidm.calculators;

/**
 * IN_QUEUE and EXECUTING are the only expiring states; the other three are the only deletable
 * ones. No state is both.
 */
public enum CalculationJobState {
    /**
     * Job is registered, but it has not been enqueued yet
     */
    NOT_STARTED(false, true),
    /**
     * Job has been enqueued
     */
    IN_QUEUE(true, false),
    /**
     * Job is executing
     */
    EXECUTING(true, false),
    /**
     * Job has completed
     */
    COMPLETED(false, true),
    /**
     *  Job has expired
     */
    EXPIRED(false, true);

    private final boolean expires;
    private final boolean deletable;

    CalculationJobState(boolean expires, boolean deletable) {
        this.expires = expires;
        this.deletable = deletable;
    }

    public boolean isExpires() {
        return expires;
    }

    public boolean isDeletable() {
        return deletable;
    }
}
