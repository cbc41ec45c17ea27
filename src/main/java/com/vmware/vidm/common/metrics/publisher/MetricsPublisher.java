/*
 * Contract for sending one Metrics batch; the boolean reports success.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.vmware.vidm.common.metrics.model.Metrics;

public interface MetricsPublisher {
    boolean publish(Metrics metrics);
}
