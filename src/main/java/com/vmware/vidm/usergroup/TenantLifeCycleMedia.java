/*
 * Carries a tenant's identifier and a flag telling whether the tenant's deletion is under way, as
 * a JSON body whose unknown properties are ignored on read. Both values are marked read-only in
 * the OpenAPI schema, but plain public setters still fill them. Nothing in the class itself reads
 * MEDIA_TYPE.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TenantLifeCycleMedia", description = "Represents tenant's lifecycle details")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantLifeCycleMedia extends AbstractMediaType
{
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.tenantLifecycle+json";

    @Schema(description = "Uniquely identifies a tenant", accessMode = Schema.AccessMode.READ_ONLY)
    private String tenantId;

    /**
     * The field is a primitive boolean, so a body that omits this property leaves it false rather
     * than null.
     */
    @Schema(description = "provides the deletion status for the tenant", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean deletionInProgress;

    public void setDeletionInProgress(boolean deletionInProgress)
    {
        this.deletionInProgress = deletionInProgress;
    }

    public boolean isDeletionInProgress()
    {
        return this.deletionInProgress;
    }

    public void setTenantId(String id)
    {
        this.tenantId = id;
    }

    public String getTenantId()
    {
        return this.tenantId;
    }
}
