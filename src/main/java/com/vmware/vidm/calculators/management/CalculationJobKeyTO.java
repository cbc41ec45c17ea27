/*
 * Names a calculation job by a tenant id plus a job id, the pair that identifies one job within a
 * calculator type. Both are plain strings that start null and are set through setters or the
 * chaining with methods, which change and return this same object.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "CalculationJobKey", description = "Uniquely identifies a  CalculationJob within a calculator type.")
public class CalculationJobKeyTO {
    private String tenantId;
    private String id;

    @Schema(description = "Returns unique id of a calculation job associated with a tenant.",
            example = "outbound-prov-access")
    public String getId() {
        return id;
    }

    @Schema(description = "TenantId associated to the calculationJob", example = "mytenant")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CalculationJobKeyTO withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public CalculationJobKeyTO withId(String id) {
        this.id = id;
        return this;
    }
}
