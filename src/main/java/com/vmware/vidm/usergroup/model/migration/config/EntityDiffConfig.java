/*
 * Base for entity diff settings: attributes to ignore, critical attributes and a threshold. Fluent
 * setters return the concrete subclass through the self-typed parameter T.
 */
package com.vmware.vidm.usergroup.model.migration.config;

import java.util.Set;

/**
 * T must be the subclass itself, as in GroupDiffConfig extends EntityDiffConfig<GroupDiffConfig>.
 * The with-methods cast this to T without a check, so a mismatched T fails with a
 * ClassCastException at the caller.
 */
public abstract class EntityDiffConfig<T extends EntityDiffConfig> {
    /**
     * The sets are stored by reference as given, and they stay null until set.
     */
    private Set<String> defaultAttributesToIgnore;
    private Set<String> criticalAttributes;
    private EntityDiffThreshold threshold;

    public Set<String> getDefaultAttributesToIgnore() {
        return defaultAttributesToIgnore;
    }

    public void setDefaultAttributesToIgnore(Set<String> defaultAttributesToIgnore) {
        this.defaultAttributesToIgnore = defaultAttributesToIgnore;
    }

    public Set<String> getCriticalAttributes() {
        return criticalAttributes;
    }

    public void setCriticalAttributes(Set<String> criticalAttributes) {
        this.criticalAttributes = criticalAttributes;
    }

    public EntityDiffThreshold getThreshold() {
        return threshold;
    }

    public void setThreshold(EntityDiffThreshold threshold) {
        this.threshold = threshold;
    }

    /**
     * This is an unchecked cast. It only holds because subclasses pass themselves as T.
     */
    public T withDefaultAttributesToIgnore(Set<String> attributes) {
        this.defaultAttributesToIgnore = attributes;
        return (T) this;
    }

    public T withCriticalAttributes(Set<String> attributes) {
        this.criticalAttributes = attributes;
        return (T) this;
    }

    public T withThreshold(EntityDiffThreshold threshold) {
        this.threshold = threshold;
        return (T) this;
    }
}
