package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One named attribute of a synced user or group. Values are always a list, even for single-valued
 * attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents an attribute of a user or group to be synced")
public class SyncAttribute implements Serializable {

    private String name;

    private List<String> values;

    public SyncAttribute() {
    }

    /**
     * A null value gives an attribute with no values.
     */
    public SyncAttribute(String name, String value) {
        this.name = name;
        this.values = new ArrayList<>();
        if (value != null) {
            this.values.add(value);
        }
    }

    @Schema(description = "The name of the attribute")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never returns null: a missing list is replaced by a stored empty one.
     */
    @Schema(description = "The values of the attribute")
    public List<String> getValues() {
        if (values == null) {
            values = new ArrayList<>();
        }
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "SyncAttribute{name=" + name + ", values=" + values + "}";
    }
}
