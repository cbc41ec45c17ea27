package com.vmware.vidm.usergroup.service.bulksync.model;

import java.util.List;

/**
 * One named attribute of a user or group in a bulk sync operation, with all its values.
 */
public class SyncAttributeTO {
    private final String name;
    private final List<String> values;

    public SyncAttributeTO(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "SyncAttributeTO{name=" + name + ", values=" + values + "}";
    }
}
