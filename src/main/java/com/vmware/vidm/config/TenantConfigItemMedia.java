/*
 * Carries one configuration value for a service, optionally scoped to a tenant, keyed by name; it
 * has the shape of the global item plus tenantId. Each with-method calls its setter and returns
 * this, e.g. new
 * TenantConfigItemMedia().withService("WORKSPACE").withName("mail.smtp.host").withValue("example.com")
 * leaves tenantId null.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for a single TenantConfigItem")
public class TenantConfigItemMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".tenant.item+json";

    private String service;
    /**
     * The only property the schema marks not required; it stays null unless set.
     */
    private String tenantId;
    private String name;
    /**
     * Stored as text whatever type the value really has; no conversion happens here.
     */
    private String value;

    @Schema(description = "The service the TenantConfigItem belongs to. Case-insensitive", required = true, example = "WORKSPACE")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Like every with-method here, it goes through the setter, so overriding a setter changes
     * chained building too.
     */
    public TenantConfigItemMedia withService(String value) {
        this.setService(value);
        return this;
    }

    @Schema(description = "The tenant the TenantConfigItem belongs to. Case-insensitive", required = false, example = "EXAMPLE")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantConfigItemMedia withTenantId(String value) {
        this.setTenantId(value);
        return this;
    }

    @Schema(description = "The name of the TenantConfigItem.", required = true, example = "mail.smtp.host")
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public TenantConfigItemMedia withName(String value) {
        this.setName(value);
        return this;
    }

    @Schema(description = "The value of the TenantConfigItem.", required = true, example = "example.com")
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TenantConfigItemMedia withValue(String value) {
        this.setValue(value);
        return this;
    }
}
