package com.vmware.vidm.common.resiliency.config.provider;

import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;

import jakarta.annotation.Nullable;

/**
 * Contract for the source providing the latency monkey configuration.
 */
public interface LatencyMonkeyConfigProvider {

    /**
     * Returns the monkey configuration
     *
     * @return a nullable monkey config
     */
    @Nullable
    LatencyMonkeyConfig getConfiguration();
}
