/*
 * Tracks how much of a fixed millisecond duration remains, measured from when the object is
 * constructed.
 */
package com.vmware.vidm.audit.util;

public class Countdown {
    private final long startTime;
    private final long duration;

    public Countdown(long duration) {
        this.duration = duration;
        this.startTime = getCurrentTime();
    }

    public boolean isFinished() {
        return getRemainingDuration() == 0;
    }

    public long getRemainingDuration() {
        // Elapsed time beyond the duration is clamped to zero, e.g. 1000 ms duration after 1500 ms
        // gives max(0, -500) = 0.
        return Math.max(0, this.duration - (getCurrentTime() - this.startTime));
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
