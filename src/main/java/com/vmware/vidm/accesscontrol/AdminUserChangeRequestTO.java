/*
 * Structured admin user change message holding a list of admin user UUIDs and the tenant id they
 * belong to.
 */
package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Schema(name = "AdminUserChangeRequest", description = "admin user change message")
public class AdminUserChangeRequestTO {
    /**
     * Starts as an empty ArrayList rather than null, so withAdminUserIds can append to it straight
     * away.
     */
    private List<UUID> adminUserIds = new ArrayList<>();
    private String tenantId;

    public AdminUserChangeRequestTO() {
        super();
    }

    @Schema(example = "[\"189bce63-ffda-437f-942a-5b0d0e4bf2a3\", \"399488-edc23-def2-9383-8397212d180a\"]",
            description = "comma separated admin user Ids who changed membership or roles")
    public List<UUID> getAdminUserIds() {
        return adminUserIds;
    }

    @Schema(example = "example",
            description = "\"Tenant Id of the specified users\"")
    public String getTenantId() {
        return tenantId;
    }

    public void setAdminUserIds(List<UUID> adminUserIds) {
        this.adminUserIds = adminUserIds;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Appends instead of replacing. After setAdminUserIds(List.of(a)), this call throws
     * UnsupportedOperationException because that list is immutable. After setAdminUserIds(null),
     * or when passed null, it throws NullPointerException.
     */
    public AdminUserChangeRequestTO withAdminUserIds(List<UUID> adminUserIds) {
        this.adminUserIds.addAll(adminUserIds);
        return this;
    }

    public AdminUserChangeRequestTO withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
}
