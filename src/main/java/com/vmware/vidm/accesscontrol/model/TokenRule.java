/*
 * Mutable bean for one rule: resource and action lists, a conditions map and an untyped advice
 * value. Plain setters and the with or setConditions variants write the same fields, and the
 * variants also return this so calls chain.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.List;
import java.util.Map;

public class TokenRule {
    
    private List<String> resources;
    private List<String> actions;
    /**
     * Shape is outer key to inner key to list of strings; nothing here checks its contents.
     */
    private Map<String, Map<String, List<String>>> conditions;
    private Object advice;

    public TokenRule() {
    }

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

    public TokenRule setConditions(Map<String, Map<String, List<String>>> conditions) {
        this.conditions = conditions;
        return this;
    }

    public Object getAdvice() {
        return advice;
    }

    public void setAdvice(Object advice) {
        this.advice = advice;
    }

    /**
     * Same effect as setResources, but returns this for chaining.
     */
    public TokenRule withResources(List<String> resources) {
        this.resources = resources;
        return this;
    }

    public TokenRule withActions(List<String> actions) {
        this.actions = actions;
        return this;
    }
    
}
