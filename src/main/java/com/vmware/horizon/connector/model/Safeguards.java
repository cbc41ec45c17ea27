/*
 * Holds the sync safeguard thresholds as a JSON-mapped bean with a getter and setter for each of
 * its eight values, and ignores any other property the JSON carries. Each threshold is a boxed
 * Integer so that a property absent from the JSON stays null and can be told apart from a
 * configured 0.
 */
package com.vmware.horizon.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Sync safeguard thresholds, in percent. A null threshold means the safeguard is not configured.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Safeguards {

    /**
     * Boxed rather than int so that null and 0 differ. Code that reads any of these getters into
     * an int unboxes it and throws NullPointerException when that safeguard is unset.
     */
    private Integer maxGroupSizePcForGroupRemoval;
    private Integer maxUsersPcForRemovalFromGroup;
    private Integer maxUsersPcForAdditionToGroup;
    private Integer maxUsersPcForAddition;
    private Integer maxUsersPcForRemoval;
    private Integer maxUsersPcForUpdate;
    private Integer maxGroupsPcForUpdate;
    private Integer maxGroupsPcForRemoval;

    public Integer getMaxGroupSizePcForGroupRemoval() {
        return maxGroupSizePcForGroupRemoval;
    }

    /**
     * Accepts null, which clears the safeguard. No range check is made, so a value outside 0 to
     * 100 is stored as given.
     */
    public void setMaxGroupSizePcForGroupRemoval(Integer maxGroupSizePcForGroupRemoval) {
        this.maxGroupSizePcForGroupRemoval = maxGroupSizePcForGroupRemoval;
    }

    public Integer getMaxUsersPcForRemovalFromGroup() {
        return maxUsersPcForRemovalFromGroup;
    }

    public void setMaxUsersPcForRemovalFromGroup(Integer maxUsersPcForRemovalFromGroup) {
        this.maxUsersPcForRemovalFromGroup = maxUsersPcForRemovalFromGroup;
    }

    public Integer getMaxUsersPcForAdditionToGroup() {
        return maxUsersPcForAdditionToGroup;
    }

    public void setMaxUsersPcForAdditionToGroup(Integer maxUsersPcForAdditionToGroup) {
        this.maxUsersPcForAdditionToGroup = maxUsersPcForAdditionToGroup;
    }

    public Integer getMaxUsersPcForAddition() {
        return maxUsersPcForAddition;
    }

    public void setMaxUsersPcForAddition(Integer maxUsersPcForAddition) {
        this.maxUsersPcForAddition = maxUsersPcForAddition;
    }

    public Integer getMaxUsersPcForRemoval() {
        return maxUsersPcForRemoval;
    }

    public void setMaxUsersPcForRemoval(Integer maxUsersPcForRemoval) {
        this.maxUsersPcForRemoval = maxUsersPcForRemoval;
    }

    public Integer getMaxUsersPcForUpdate() {
        return maxUsersPcForUpdate;
    }

    public void setMaxUsersPcForUpdate(Integer maxUsersPcForUpdate) {
        this.maxUsersPcForUpdate = maxUsersPcForUpdate;
    }

    public Integer getMaxGroupsPcForUpdate() {
        return maxGroupsPcForUpdate;
    }

    public void setMaxGroupsPcForUpdate(Integer maxGroupsPcForUpdate) {
        this.maxGroupsPcForUpdate = maxGroupsPcForUpdate;
    }

    public Integer getMaxGroupsPcForRemoval() {
        return maxGroupsPcForRemoval;
    }

    /**
     * Like every setter here, it stores the value without checking it and does not touch the other
     * thresholds.
     */
    public void setMaxGroupsPcForRemoval(Integer maxGroupsPcForRemoval) {
        this.maxGroupsPcForRemoval = maxGroupsPcForRemoval;
    }
}
