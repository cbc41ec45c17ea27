/*
 * Carries one replacement tenant id that must be non-blank under Bean Validation. The no-argument
 * constructor leaves it null until the setter runs, so validating that instance reports the
 * tenantId.required key.
 */
package com.vmware.vidm.dirsynclib.model.tenant;

import jakarta.validation.constraints.NotBlank;

@SuppressWarnings("ALL")
public class TenantUpdateInfo
{
    public static final String MSG_TENANT_ID_REQUIRED = "dirsynclib.tenantId.required";

    @NotBlank( message = MSG_TENANT_ID_REQUIRED )
    private String newTenantId;

    public TenantUpdateInfo()
    {
    }

    public TenantUpdateInfo( String newTenantId )
    {
        this.newTenantId = newTenantId;
    }

    public String getNewTenantId()
    {
        return newTenantId;
    }

    public void setNewTenantId( String newTenantId )
    {
        this.newTenantId = newTenantId;
    }
}
