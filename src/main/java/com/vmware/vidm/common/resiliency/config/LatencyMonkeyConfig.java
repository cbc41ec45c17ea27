/*
 * Carries the settings for injecting artificial latency: a master switch, the share of calls to
 * hit, a latency range, and one switch per watched layer. Jackson fills it through the setters and
 * ignores unknown properties, while code can build it fluently with the with methods. Every field
 * starts at its Java default, so a config read from empty JSON has enabled false, every watcher
 * flag false and every number 0. No field is validated or checked against another here.
 */
package com.vmware.vidm.common.resiliency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Defines configuration parameters for the LatencyMonkey.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LatencyMonkeyConfig implements Serializable {

    private boolean enabled;
    /**
     * Stored as any int; nothing here keeps it within 0 to 100, so a value such as 150 or -5 is
     * kept unchanged.
     */
    private int attackPercentage;
    /**
     * Min and max are independent ints with no cross-check here, so a pair such as min 500 and max
     * 100 is stored exactly as given.
     */
    private int latencyRangeMin;
    private int latencyRangeMax;

    // Watchers enabled flags
    private boolean restWatcherEnabled;
    private boolean businessWatcherEnabled;
    private boolean persistenceWatcherEnabled;
    private boolean channelWatcherEnabled;
    private boolean outboundWatcherEnabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Unlike the fluent methods in the other config classes, the with methods here assign the
     * field directly instead of calling the setter, so logic added to a setter is not applied by
     * its with counterpart.
     */
    public LatencyMonkeyConfig withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public int getAttackPercentage() {
        return attackPercentage;
    }

    public void setAttackPercentage(int attackPercentage) {
        this.attackPercentage = attackPercentage;
    }

    /**
     * Returns the same instance, so new
     * LatencyMonkeyConfig().withEnabled(true).withAttackPercentage(25) gives one object with both
     * fields set.
     */
    public LatencyMonkeyConfig withAttackPercentage(int attackPercentage) {
        this.attackPercentage = attackPercentage;
        return this;
    }

    public int getLatencyRangeMin() {
        return latencyRangeMin;
    }

    public void setLatencyRangeMin(int latencyRangeMin) {
        this.latencyRangeMin = latencyRangeMin;
    }

    public LatencyMonkeyConfig withLatencyRangeMin(int latencyRangeMin) {
        this.latencyRangeMin = latencyRangeMin;
        return this;
    }

    public int getLatencyRangeMax() {
        return latencyRangeMax;
    }

    public void setLatencyRangeMax(int latencyRangeMax) {
        this.latencyRangeMax = latencyRangeMax;
    }

    public LatencyMonkeyConfig withLatencyRangeMax(int latencyRangeMax) {
        this.latencyRangeMax = latencyRangeMax;
        return this;
    }

    public boolean isRestWatcherEnabled() {
        return restWatcherEnabled;
    }

    public void setRestWatcherEnabled(boolean restWatcherEnabled) {
        this.restWatcherEnabled = restWatcherEnabled;
    }

    public LatencyMonkeyConfig withRestWatcherEnabled(boolean restWatcherEnabled) {
        this.restWatcherEnabled = restWatcherEnabled;
        return this;
    }

    public boolean isBusinessWatcherEnabled() {
        return businessWatcherEnabled;
    }

    public void setBusinessWatcherEnabled(boolean businessWatcherEnabled) {
        this.businessWatcherEnabled = businessWatcherEnabled;
    }

    public LatencyMonkeyConfig withBusinessWatcherEnabled(boolean businessWatcherEnabled) {
        this.businessWatcherEnabled = businessWatcherEnabled;
        return this;
    }

    public boolean isPersistenceWatcherEnabled() {
        return persistenceWatcherEnabled;
    }

    public void setPersistenceWatcherEnabled(boolean persistenceWatcherEnabled) {
        this.persistenceWatcherEnabled = persistenceWatcherEnabled;
    }

    public LatencyMonkeyConfig withPersistenceWatcherEnabled(boolean persistenceWatcherEnabled) {
        this.persistenceWatcherEnabled = persistenceWatcherEnabled;
        return this;
    }

    public boolean isChannelWatcherEnabled() {
        return channelWatcherEnabled;
    }

    public void setChannelWatcherEnabled(boolean channelWatcherEnabled) {
        this.channelWatcherEnabled = channelWatcherEnabled;
    }

    public LatencyMonkeyConfig withChannelWatcherEnabled(boolean channelWatcherEnabled) {
        this.channelWatcherEnabled = channelWatcherEnabled;
        return this;
    }

    public boolean isOutboundWatcherEnabled() {
        return outboundWatcherEnabled;
    }

    public void setOutboundWatcherEnabled(boolean outboundWatcherEnabled) {
        this.outboundWatcherEnabled = outboundWatcherEnabled;
    }

    public LatencyMonkeyConfig withOutboundWatcherEnabled(boolean outboundWatcherEnabled) {
        this.outboundWatcherEnabled = outboundWatcherEnabled;
        return this;
    }

    /**
     * Lists enabled, attackPercentage, the latency range and restWatcherEnabled; the other four
     * watcher flags are not included in the text.
     */
    @Override
    public String toString() {
        return "LatencyMonkeyConfig{" +
                "enabled=" + enabled +
                ", attackPercentage=" + attackPercentage +
                ", latencyRangeMin=" + latencyRangeMin +
                ", latencyRangeMax=" + latencyRangeMax +
                ", restWatcherEnabled=" + restWatcherEnabled +
                '}';
    }
}
