/*
 * Mutable holder for a diff's count and critical flag. Both fields are primitives, so NON_NULL
 * never drops either one from the JSON. The no-arg constructor gives Jackson a way to instantiate
 * it, leaving count 0 and critical false. The two-argument constructor and the with-methods let
 * callers build it in one expression.
 */
package com.vmware.vidm.usergroup.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Transfer object that contains meta information about a diff such as count and if it is critical.
 *
 * <p>
 * Example JSON:
 * <p>
 * {@code
 *  {
 *      "count":5,
 *      "critical":true
 *  }
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "DiffInfo", description = "Stores meta information about a diff, e.g. count, if the diff is critical")
public class DiffInfoTO {

    /**
     * No range check; a negative count is stored as given.
     */
    private int count;
    private boolean critical;

    public DiffInfoTO() { }

    public DiffInfoTO(final int count, final boolean critical) {
        this.count = count;
        this.critical = critical;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public DiffInfoTO withCount(final int count) {
        this.count = count;
        return this;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(final boolean critical) {
        this.critical = critical;
    }

    public DiffInfoTO withCritical(final boolean critical) {
        this.critical = critical;
        return this;
    }

    @Override
    public String toString() {
        // For count 5 and critical true this yields DiffInfoTO{count=5, critical=true}.
        return String.format("DiffInfoTO{count=%d, critical=%s}", count, critical);
    }
}
