/*
 * Counts, for one kind of entity, how many are new, missing or differing, with differing ones also
 * split into critical and non-critical attribute counts and a per-key tally in attributeDiffs.
 * Counters only grow through the addTo methods, which add rather than overwrite and return this
 * for chaining. add merges another instance into this one, summing each counter and the tally per
 * key.
 */
package com.vmware.vidm.usergroup.model.migration.diff;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EntityDiffCounts {
    /**
     * With the no-argument constructor all five counters start at 0 and the tally map starts
     * empty.
     */
    private int newCount;
    private int missingCount;
    private int diffCount;
    private int diffCountWithCriticalAttribute;
    private int diffCountWithNonCriticalAttribute;
    private Map<String, Integer> attributeDiffs = new HashMap<>();

    public EntityDiffCounts() {
    }

    /**
     * Leaves diffCount and both attribute counters at 0 and starts with a fresh empty HashMap.
     */
    public EntityDiffCounts(final int newCount, final int missingCount) {
        this(newCount, missingCount, 0, new HashMap<>());
    }

    /**
     * Keeps the given map itself, not a copy, so a later add writes into the caller's map; the
     * critical and non-critical counters stay 0.
     */
    public EntityDiffCounts(final int newCount, final int missingCount, final int diffCount, final Map<String, Integer> attributeDiffs) {
        this.newCount = newCount;
        this.missingCount = missingCount;
        this.diffCount = diffCount;
        this.attributeDiffs = attributeDiffs;
    }

    public int getNewCount() {
        return this.newCount;
    }

    public EntityDiffCounts addToNewCount(final int newCount) {
        this.newCount += newCount;
        return this;
    }

    public int getMissingCount() {
        return this.missingCount;
    }

    public EntityDiffCounts addToMissingCount(final int missingCount) {
        this.missingCount += missingCount;
        return this;
    }

    public int getDiffCount() {
        return this.diffCount;
    }

    /**
     * Adds to diffCount, the value getDiffCount returns.
     */
    public EntityDiffCounts addToExistingCount(final int existingCount) {
        diffCount += existingCount;
        return this;
    }

    public Map<String, Integer> getAttributeDiffs() {
        return this.attributeDiffs;
    }

    /**
     * Replaces the tally map; add then merges into the new one.
     */
    public EntityDiffCounts withAttributeDiffs(final Map<String, Integer> attributeDiffs) {
        this.attributeDiffs = attributeDiffs;
        return this;
    }

    public int getDiffCountWithCriticalAttribute() {
        return diffCountWithCriticalAttribute;
    }

    public EntityDiffCounts addToDiffCountWithCriticalAttribute(final int diffCountWithCriticalAttribute) {
        this.diffCountWithCriticalAttribute += diffCountWithCriticalAttribute;
        return this;
    }

    public int getDiffCountWithNonCriticalAttribute() {
        return diffCountWithNonCriticalAttribute;
    }

    public EntityDiffCounts addToDiffCountWithNonCriticalAttribute(final int diffCountWithNonCriticalAttribute) {
        this.diffCountWithNonCriticalAttribute += diffCountWithNonCriticalAttribute;
        return this;
    }

    /**
     * Sums each counter and merges the map of that into this one, adding values for keys present
     * in both: {a=2} plus {a=3, b=1} gives {a=5, b=1}. Only this is changed, so this map must
     * accept writes; a null value in the map of that makes merge throw NullPointerException.
     * Counter sums are int and wrap past Integer.MAX_VALUE.
     */
    public EntityDiffCounts add(EntityDiffCounts that) {
        this.newCount += that.newCount;
        this.missingCount += that.missingCount;
        this.diffCount += that.diffCount;
        this.diffCountWithCriticalAttribute += that.diffCountWithCriticalAttribute;
        this.diffCountWithNonCriticalAttribute += that.diffCountWithNonCriticalAttribute;
        that.getAttributeDiffs().forEach((k, v) -> this.getAttributeDiffs().merge(k, v, Integer::sum));
        return this;
    }

    /**
     * Equal only when all five counters and the map contents match and both objects are exactly
     * this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityDiffCounts that = (EntityDiffCounts) o;
        return newCount == that.newCount &&
            missingCount == that.missingCount &&
            diffCount == that.diffCount &&
            diffCountWithCriticalAttribute == that.diffCountWithCriticalAttribute &&
            diffCountWithNonCriticalAttribute == that.diffCountWithNonCriticalAttribute &&
            Objects.equals(attributeDiffs, that.attributeDiffs);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals; the map's hash follows its entries, so changing counts
        // after placing this in a hash-based collection breaks its lookup.
        return Objects.hash(newCount, missingCount, diffCount,
            diffCountWithCriticalAttribute, diffCountWithNonCriticalAttribute,
            attributeDiffs);
    }
}
