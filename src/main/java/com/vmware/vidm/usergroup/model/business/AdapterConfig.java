/*
 * Holds adapter settings, two lists of match attributes plus a concurrency limit and a timeout in
 * seconds, as a mutable object with value-based equality. Setters and with-methods both write
 * fields directly, equals and hashCode use the same four fields, and toString prints all four.
 */
package com.vmware.vidm.usergroup.model.business;

import java.util.List;
import java.util.Objects;

public class AdapterConfig {
    private List<String> userMatchAttributes;
    private List<String> groupMatchAttributes;
    /**
     * Primitive ints default to 0 when never set, and no range is checked, so zero or negative
     * values are stored as given.
     */
    private int maxConcurrency;
    private int timeoutInSeconds;

    public List<String> getUserMatchAttributes() {
        return userMatchAttributes;
    }

    public void setUserMatchAttributes(List<String> userMatchAttributes) {
        this.userMatchAttributes = userMatchAttributes;
    }

    public List<String> getGroupMatchAttributes() {
        return groupMatchAttributes;
    }

    public void setGroupMatchAttributes(List<String> groupMatchAttributes) {
        this.groupMatchAttributes = groupMatchAttributes;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an AdapterConfig, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        AdapterConfig that = (AdapterConfig) o;
        // Lists are compared with Objects.equals, so two null lists match and order matters: [a,
        // b] does not equal [b, a].
        return maxConcurrency == that.maxConcurrency &&
                timeoutInSeconds == that.timeoutInSeconds &&
                Objects.equals(userMatchAttributes, that.userMatchAttributes) &&
                Objects.equals(groupMatchAttributes, that.groupMatchAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal configs hash alike; changing a field
        // after putting the object in a hash set changes its hash.
        return Objects.hash(userMatchAttributes, groupMatchAttributes, maxConcurrency, timeoutInSeconds);
    }

    public AdapterConfig withUserMatchAttributes(List<String> userMatchAttributes) {
        this.userMatchAttributes = userMatchAttributes;
        return this;
    }

    public AdapterConfig withGroupMatchAttributes(List<String> groupMatchAttributes) {
        this.groupMatchAttributes = groupMatchAttributes;
        return this;
    }

    public AdapterConfig withMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency =  maxConcurrency;
        return this;
    }

    public AdapterConfig withTimeoutInSeconds(int timeOutInSeconds) {
        this.timeoutInSeconds =  timeOutInSeconds;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdapterConfig{");
        sb.append("userMatchAttributes=").append(userMatchAttributes);
        sb.append(", groupMatchAttributes=").append(groupMatchAttributes);
        sb.append(", maxConcurrency=").append(maxConcurrency);
        sb.append(", timeoutInSeconds=").append(timeoutInSeconds);
        sb.append('}');
        return sb.toString();
    }
}
