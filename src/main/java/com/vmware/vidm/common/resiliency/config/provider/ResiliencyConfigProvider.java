package com.vmware.vidm.common.resiliency.config.provider;

import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;

/**
 * Contract for the source providing the configuration for resilience.
 * A client can ask for the configuration for a particular use case using
 * {ResiliencyConfigProvider#getConfiguration(String useCaseName)} method.
 */
public interface ResiliencyConfigProvider {

    /**
     * Returns configuration of tuning parameters that are common for all use cases.
     *
     * @return the global ResiliencyConfiguration
     */
    ResiliencyConfiguration getGlobalConfiguration();

    /**
     * Returns only the configuration for a particular use case defined by the use case name.
     *
     * @return ResiliencyConfiguration for the use case
     */
    ResiliencyConfiguration getConfiguration(final String useCaseName);
}
