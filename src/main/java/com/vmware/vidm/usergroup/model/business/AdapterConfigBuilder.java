/*
 * Builds an AdapterConfig in steps: the private constructor forces creation through
 * anAdapterConfig, with-methods record values, and build copies them into a fresh AdapterConfig
 * through its setters.
 */
package com.vmware.vidm.usergroup.model.business;

import java.util.List;

public final class AdapterConfigBuilder {
    /**
     * Package-private, so classes in this package can read or write these fields directly.
     */
    List<String> userMatchAttributes;
    List<String> groupMatchAttributes;
    int maxConcurrency;
    int timeoutInSeconds;

    private AdapterConfigBuilder() {
    }

    public static AdapterConfigBuilder anAdapterConfig() {
        return new AdapterConfigBuilder();
    }

    public AdapterConfigBuilder withUserMatchAttributes(List<String> userMatchAttributes) {
        this.userMatchAttributes = userMatchAttributes;
        return this;
    }

    public AdapterConfigBuilder withGroupMatchAttributes(List<String> groupMatchAttributes) {
        this.groupMatchAttributes = groupMatchAttributes;
        return this;
    }

    public AdapterConfigBuilder withMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency =  maxConcurrency;
        return this;
    }

    public AdapterConfigBuilder withTimeoutInSeconds(int timeOutInSeconds) {
        this.timeoutInSeconds =  timeOutInSeconds;
        return this;
    }

    /**
     * Each call makes a new AdapterConfig, but the match-attribute lists are passed by reference,
     * so configs built from one builder share them; ints never set come out as 0.
     */
    public AdapterConfig build() {
        AdapterConfig adapterConfig = new AdapterConfig();
        adapterConfig.setUserMatchAttributes(userMatchAttributes);
        adapterConfig.setGroupMatchAttributes(groupMatchAttributes);
        adapterConfig.setMaxConcurrency(maxConcurrency);
        adapterConfig.setTimeoutInSeconds(timeoutInSeconds);
        return adapterConfig;
    }
}
