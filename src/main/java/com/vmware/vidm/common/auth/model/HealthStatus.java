package com.vmware.vidm.common.auth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Health of an authentication adapter: whether all is well, and details by name.
 */
public class HealthStatus {

    private boolean allOk;
    private Map<String, Object> attributes = new HashMap<>();

    public boolean isAllOk() {
        return allOk;
    }

    public void setAllOk(boolean allOk) {
        this.allOk = allOk;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
