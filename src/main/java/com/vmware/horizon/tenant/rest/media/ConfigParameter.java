package com.vmware.horizon.tenant.rest.media;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One organization (tenant) configuration parameter: its name, its value as text and whether the
 * value is the default one rather than set for the organization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigParameter {

    private String name;

    private String value;

    private boolean defaultValue;

    public ConfigParameter() {
    }

    public ConfigParameter(String name, String value, boolean defaultValue) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
