/*
 * Carries an adapter health report as one overall flag plus a free-form attribute map, annotated
 * as the HealthStatus OpenAPI schema, and filled through setters or chained withX calls.
 */
package com.vmware.vidm.common.auth.rest.media;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema(
        name = "HealthStatus",
        description = "Collect health status of the authentication adapter"
)
public class HealthStatusMedia extends AbstractMediaType {

    @Schema(description = "Overall health status of the authentication adapter", required = true)
    private boolean allOk;

    @Schema(description = "Health information for the authentication adapter", required = true )
    private Map<String, Object> attributes;

    public HealthStatusMedia() {

    }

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

    public HealthStatusMedia withAllOk(boolean allOk) {
        this.setAllOk(allOk);
        return this;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to that map show here;
     * attributes stays null until set even though the schema marks it required.
     */
    public HealthStatusMedia withAttributes(Map<String, Object> attributes) {
        this.setAttributes(attributes);
        return this;
    }
}
