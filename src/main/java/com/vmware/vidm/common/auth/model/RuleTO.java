/*
 * Holds one access rule: a name, a disabled flag, a description, resource and action lists, a
 * nested conditions map and an untyped advice value. Each field has a getter and setter, and each
 * with-method calls the setter and returns this, so a rule can be built in one chained expression.
 * Equality and hashing compare all seven fields by value, so two separately built rules with equal
 * contents match in sets and maps.
 */
package com.vmware.vidm.common.auth.model;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RuleTO {

	private String name;
	private boolean disabled;

	private String description;
	
	private List<String> resources;	
	private List<String> actions;
	
	/**
	 * Has three levels: an outer key maps to an inner key, which maps to a list of strings. The
	 * setter stores the map exactly as passed.
	 */
	private Map<String, Map<String, List<String>>> conditions;
	/**
	 * Typed as Object, so equality on it relies on the stored value's own equals.
	 */
	private Object advice;
	
	public RuleTO() {}

	public List<String> getResources() {
		return resources;
	}
	public void setResources(List<String> resources) {
		this.resources = resources;
	}
	public List<String> getActions() {
		return actions;
	}
	public void setActions(List<String> actions) {
		this.actions = actions;
	}
	public Map<String, Map<String, List<String>>> getConditions() {
		return conditions;
	}
	public void setConditions(Map<String, Map<String, List<String>>> conditions) {
		this.conditions = conditions;
	}	
	
	public Object getAdvice() {
		return advice;
	}

	public void setAdvice(Object advice) {
		this.advice = advice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public RuleTO withResources(List<String> resources) {
		this.setResources(resources);
		return this;
	}
	
	public RuleTO withActions(List<String> actions) {
		this.setActions(actions);
		return this;
	}
	
	public RuleTO withConditions(Map<String, Map<String, List<String>>> conditions) {
		this.setConditions(conditions);
		return this;
	}
	
	public RuleTO withName(String name) {
		this.setName(name);
		return this;
	}
	
	public RuleTO withDescription(String description) {
		this.setDescription(description);
		return this;
	}
	
	public RuleTO withDisabled(boolean disabled) {
		this.setDisabled(disabled);
		return this;
	}
	
	public RuleTO withAdvice(Object advice) {
		this.setAdvice(advice);
		return this;
	}

    @Override
    public String toString() {

        // Lists every field except advice; a null field prints as the text null.
        return new StringBuilder()
                .append("Resources=").append(resources)
				.append("; Actions=").append(actions)
				.append("; conditions=").append(conditions)
				.append("; Name=").append(name)
				.append("; Description=").append(description)
				.append("; Disabled=").append(disabled)
                .toString();
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a plain RuleTO even when the fields match.
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		RuleTO ruleTO = (RuleTO) o;

		return new EqualsBuilder()
				.append(getResources(), ruleTO.getResources())
				.append(getActions(), ruleTO.getActions())
				.append(getConditions(), ruleTO.getConditions())
				.append(getAdvice(), ruleTO.getAdvice())
				.append(getName(), ruleTO.getName())
				.append(getDescription(), ruleTO.getDescription())
				.append(isDisabled(), ruleTO.isDisabled())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same seven fields as equals, so equal rules always get equal hash codes; 17 and
		// 37 are the builder's odd seed and multiplier.
		return new HashCodeBuilder(17, 37)
				.append(getResources())
				.append(getActions())
				.append(getConditions())
				.append(getAdvice())
				.append(getName())
				.append(getDescription())
				.append(isDisabled())
				.toHashCode();
	}
}
