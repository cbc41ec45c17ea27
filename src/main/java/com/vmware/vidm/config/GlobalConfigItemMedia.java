/*
 * Carries one global configuration value keyed by service and name, with schema-annotated getters
 * for the API description. Each with-method calls the matching setter and returns this, so
 * instances are built by chaining, e.g. new
 * GlobalConfigItemMedia().withService("analytics").withName("data.policy.age").withValue("30").
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for a single GlobalConfigItem")
public class GlobalConfigItemMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".global.item+json";

    private String service;
    private String name;
    /**
     * Values are kept as text whatever they represent, such as the number 30 in the schema
     * example; no parsing happens here.
     */
    private String value;

    @Schema(description = "The service the GlobalConfigItem belongs to. Case-insensitive", required = true, example = "ANALYTICS")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Goes through setService rather than the field, so overriding the setter changes chained
     * building too.
     */
    public GlobalConfigItemMedia withService(String value) {
        this.setService(value);
        return this;
    }

    @Schema(description = "The name of the GlobalConfigItem.", required = true, example = "data.policy.age")
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public GlobalConfigItemMedia withName(String value) {
        this.setName(value);
        return this;
    }

    @Schema(description = "The value of the GlobalConfigItem.", required = true, example = "30")
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public GlobalConfigItemMedia withValue(String value) {
        this.setValue(value);
        return this;
    }
}
