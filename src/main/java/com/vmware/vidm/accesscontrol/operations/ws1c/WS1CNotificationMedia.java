/*
 * Payload for a tenant's deleted role. Jackson serializes it through its getters under the keys
 * tenant_id, deleted_role_uuid and type.
 */
package com.vmware.vidm.accesscontrol.operations.ws1c;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class WS1CNotificationMedia {

    private String tenantId;
    private UUID deletedRole;
    /**
     * Set at field initialization, so every instance carries this type until setType replaces it.
     * The constructor takes no type.
     */
    private String type = "WS1C_SERVICE_ROLE_DELETION";

    public WS1CNotificationMedia(final String tenantId, final UUID deletedRole) {
        this.tenantId = tenantId;
        this.deletedRole = deletedRole;
    }

    @JsonProperty("tenant_id")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    @JsonProperty("deleted_role_uuid")
    public UUID getDeletedRole() {
        return deletedRole;
    }

    public void setDeletedRole(final UUID deletedRole) {
        this.deletedRole = deletedRole;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
