/*
 * Summarizes differences for one kind of entity: counts of new, missing and differing entities,
 * the attribute names that were ignored, and per-attribute difference info keyed by attribute
 * name. All fields start null and are filled through chaining setters.
 */
package com.vmware.vidm.usergroup.model.migration.reporting.state;

import java.util.Map;
import java.util.Set;

public class EntityDiffSummary {
    private DiffStat newEntities;
    private DiffStat missingEntities;
    private DiffStat diffEntities;
    private Set<String> ignoredAttributes;
    /**
     * Keyed by attribute name; each DiffInfo holds that attribute's difference count and whether
     * it is critical.
     */
    private Map<String, DiffInfo> attributeDiffs;

    public DiffStat getNewEntities() {
        return newEntities;
    }

    public EntityDiffSummary setNewEntities(final DiffStat newEntities) {
        this.newEntities = newEntities;
        return this;
    }

    public DiffStat getDiffEntities() {
        return diffEntities;
    }

    public EntityDiffSummary setDiffEntities(final DiffStat diffEntities) {
        this.diffEntities = diffEntities;
        return this;
    }

    public DiffStat getMissingEntities() {
        return missingEntities;
    }

    public EntityDiffSummary setMissingEntities(final DiffStat missingEntities) {
        this.missingEntities = missingEntities;
        return this;
    }

    public Set<String> getIgnoredAttributes() {
        return ignoredAttributes;
    }

    /**
     * Stores the given set reference directly, so later edits by the caller show here.
     */
    public EntityDiffSummary setIgnoredAttributes(final Set<String> ignoredAttributes) {
        this.ignoredAttributes = ignoredAttributes;
        return this;
    }

    public Map<String, DiffInfo> getAttributeDiffs() {
        return attributeDiffs;
    }

    public EntityDiffSummary setAttributeDiffs(final Map<String, DiffInfo> attributeDiffs) {
        this.attributeDiffs = attributeDiffs;
        return this;
    }
}
