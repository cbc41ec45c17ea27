/*
 * Keeps the SCIM query count in one atomic integer shared by every caller.
 */
package com.vmware.vidm.usergroup.telemetry;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service("telemetryCollectorImplUsergroup")
public class TelemetryCollectorImpl implements TelemetryCollector {

    private final AtomicInteger scimQueriesCount = new AtomicInteger(0);

    @Override
    public int getScimQueriesCount(boolean shouldReset) {
        // getAndSet returns the count and zeroes it in one atomic step, so an increment racing
        // with a reset is never lost.
        return shouldReset ? scimQueriesCount.getAndSet(0) : scimQueriesCount.get();
    }

    @Override
    public int incrementScimQueriesCount() {
        return scimQueriesCount.incrementAndGet();
    }
}
