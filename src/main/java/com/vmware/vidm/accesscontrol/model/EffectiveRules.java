package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.util.CollectionUtils;

/**
 * This class holds the effective rules of a subject.
 */
public @Nonnull
class EffectiveRules implements Serializable {
    /**
     * Keep this value unchanged while the field layout stays compatible, or instances serialized
     * earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3377438200535614286L;
    /**
     * The ID of the tenant the effective rules relates to
     */
    private String tenantId;
    /**
     * The type the effective rules relate to
     */
    private SubjectType subjectType;
    /**
     * The ID of the subject the effective rules relate to
     */
    private UUID subjectId;
    /**
     * The list of effective rules
     */
    private List<Rule> rules = new ArrayList<>();
    /**
     * The effective time of the {@code rules}
     */
    private long effectiveTime;

    /**
     * Returns the id of the tenant.
     *
     * @return the tenant Id
     */
    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * Sets the id of the tenant.
     *
     * @param tenantId the tenant Id to set
     */
    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Returns the subject type
     *
     * @return the subject type
     */
    public SubjectType getSubjectType() {
        return this.subjectType;
    }

    /**
     * Sets the subject type
     *
     * @param type the type of the subject
     */
    public void setSubjectType(final SubjectType type) {
        this.subjectType = type;
    }

    /**
     * Returns the subject ID
     *
     * @return the subject Id
     */
    public UUID getSubjectId() {
        return this.subjectId;
    }

    /**
     * Sets the subject Id
     *
     * @param subjectId the subject Id to set
     */
    public void setSubjectId(final UUID subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Returns the list of rules
     *
     * @return the rules
     */
    public List<Rule> getRules() {
        // Returns the live list, not a copy, so changes by callers and by withRuleAdded go
        // straight into this instance's rules.
        return this.rules;
    }

    /**
     * Sets the list of rules
     *
     * @param rules the rules to set
     */
    public void setRules(final List<Rule> rules) {
        // Always stores a fresh ArrayList: null or empty input gives an empty list and anything
        // else is copied. Rules is therefore never null after this, and later changes to the
        // caller's list do not show up here.
        this.rules = (CollectionUtils.isEmpty(rules))
                ? new ArrayList<>()
                : new ArrayList<>(rules);
    }

    /**
     * Returns the effective time
     *
     * @return the effective time
     */
    public long getEffectiveTime() {
        return this.effectiveTime;
    }

    /**
     * Sets the effective time
     *
     * @param effectiveTime the effectiveTime to set
     */
    public void setEffectiveTime(final long effectiveTime) {
        // Defaults to 0 when never set; no unit or range is enforced here.
        this.effectiveTime = effectiveTime;
    }

    /**
     * Sets the tenant Id and returns the instance of the POJO
     *
     * @param tenantId the tenantId to set
     * @return the instance of the POJO
     */
    public EffectiveRules withTenantId(final String tenantId) {
        this.setTenantId(tenantId);
        return this;
    }

    /**
     * Sets the subject type and returns the instance of the POJO
     *
     * @param subjectType the subject type to set
     * @return the instance of the POJO
     */
    public EffectiveRules withSubjectType(final SubjectType subjectType) {
        this.setSubjectType(subjectType);
        return this;
    }

    /**
     * Sets the subject Id and returns the instance of the POJO
     *
     * @param subjectId the subject Id to set
     * @return the instance of the POJO
     */
    public EffectiveRules withSubjectId(final UUID subjectId) {
        this.setSubjectId(subjectId);
        return this;
    }

    /**
     * Sets the rules and returns the instance of the POJO
     *
     * @param rules the rules to set
     * @return the instance of the POJO
     */
    public EffectiveRules withRules(final List<Rule> rules) {
        this.setRules(rules);
        return this;
    }

    /**
     * Adds a rule and returns the instance of the POJO
     *
     * @param rule the rule to add
     * @return the instance of the POJO
     */
    public EffectiveRules withRuleAdded(Rule rule) {
        // Relies on rules being a mutable list, which the initializer and setRules both provide;
        // duplicates and null entries are appended as given.
        this.getRules().add(rule);
        return this;
    }

    /**
     * Sets the effective time returns the instance of the POJO
     *
     * @param effectiveTime the effective time to set
     * @return the instance of the POJO
     */
    public EffectiveRules withEffectiveTime(final long effectiveTime) {
        this.setEffectiveTime(effectiveTime);
        return this;
    }

}
