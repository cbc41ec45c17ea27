/*
 * Reports the outcome of saving many tenant config items at once for one service and optional
 * tenant. Saved items go in one list, and items that failed are grouped by exception name. Setters
 * store the given list and map references as they are, so later changes by the caller show up
 * here; with-methods call the setters and return this for chaining.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(description = "Media Type for the result from bulk saving a list of TenantConfigItems")
public class TenantConfigItemBulkResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".tenant.item.bulk+json";

    private String service;
    /**
     * Marked not required in the schema; null until set.
     */
    private String tenantId;

    /**
     * Both collections stay null until set, so a response built without them holds null rather
     * than an empty list or map.
     */
    private List<TenantConfigItemMedia> successfulItems;
    /**
     * The key is an exception name and the value lists the items that failed with it; e.g. two
     * items rejected by the same exception share one entry with a two-element list.
     */
    private Map<String, List<TenantConfigItemMedia>> failureDetails;

    @Schema(description = "The service the TenantConfigItems belong to. Case-insensitive", required = true, example = "WORKSPACE")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public TenantConfigItemBulkResponseMedia withService(String value) {
        this.setService(value);
        return this;
    }

    @Schema(description = "The tenant the TenantConfigItems belong to. Case-insensitive", required = false, example = "EXAMPLE")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantConfigItemBulkResponseMedia withTenantId(String value) {
        this.setTenantId(value);
        return this;
    }

    @Schema(description = "A list of TenantConfigItems that were successfully saved.", required = true)
    public List<TenantConfigItemMedia> getSuccessfulItems() {
        return this.successfulItems;
    }

    public void setSuccessfulItems(List<TenantConfigItemMedia> value) {
        this.successfulItems = value;
    }

    public TenantConfigItemBulkResponseMedia withSuccessfulItems(List<TenantConfigItemMedia> value) {
        this.setSuccessfulItems(value);
        return this;
    }

    @Schema(description = "A map of TenantConfigItems that were not successfully saved. The keys are the exception names, the values are the list of TenantConfigItem that failed due to that exception.", required = true)
    public Map<String, List<TenantConfigItemMedia>> getFailureDetails() {
        return this.failureDetails;
    }

    public void setFailureDetails(Map<String, List<TenantConfigItemMedia>> value) {
        this.failureDetails = value;
    }

    public TenantConfigItemBulkResponseMedia withFailureDetails(Map<String, List<TenantConfigItemMedia>> value) {
        this.setFailureDetails(value);
        return this;
    }
}
