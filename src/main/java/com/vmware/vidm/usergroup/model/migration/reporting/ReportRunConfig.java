/*
 * Per-run report settings: a map from entity type to the attribute names to skip, plus a catch-up
 * timestamp. Value equality over both fields lets two configs be compared by content.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.google.common.collect.Maps;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReportRunConfig {
    /**
     * Starts as an empty mutable HashMap, so a fresh config ignores nothing.
     * withAttributesToIgnore replaces the reference, and the getter hands back the live map
     * itself.
     */
    private Map<MigrationReportingEntityType, Set<String>> attributesToIgnore = Maps.newHashMap();
    private LocalDateTime evalCalcCatchUpTime;

    public Map<MigrationReportingEntityType, Set<String>> getAttributesToIgnore() {
        return attributesToIgnore;
    }

    public ReportRunConfig withAttributesToIgnore(
            final Map<MigrationReportingEntityType, Set<String>> attributesToIgnore) {
        // Stores the caller's map itself, so later changes to that map show through this config
        // and through its equals and hashCode.
        this.attributesToIgnore = attributesToIgnore;
        return this;
    }

    public LocalDateTime getEvalCalcCatchUpTime() {
        return evalCalcCatchUpTime;
    }

    public void setEvalCalcCatchUpTime(LocalDateTime evalCalcLastProcessedTime) {
        this.evalCalcCatchUpTime = evalCalcLastProcessedTime;
    }

    public ReportRunConfig withEvalCalcCatchUpTime(LocalDateTime evalCalcCatchUpTime) {
        // Goes through the setter so that both ways of setting the time share one path.
        this.setEvalCalcCatchUpTime(evalCalcCatchUpTime);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;
        ReportRunConfig that = (ReportRunConfig) o;
        // Map equality compares entries, so two configs with equal ignored-attribute sets per
        // entity type and equal times are equal whatever map instances they hold.
        return Objects.equals(attributesToIgnore, that.attributesToIgnore) && Objects.equals(
                evalCalcCatchUpTime, that.evalCalcCatchUpTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attributesToIgnore, evalCalcCatchUpTime);
    }
}
