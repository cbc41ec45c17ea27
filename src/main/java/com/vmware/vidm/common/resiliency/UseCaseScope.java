package com.vmware.vidm.common.resiliency;

/**
 * Defines the validity scopes wherein a use case can be throttled or rate limited.
 * - {@link UseCaseScope#GLOBAL} - Validity limits enforced globally. i.e, across all tenants.
 * - {@link UseCaseScope#TENANT} - Validity limits enforced within a tenant.
 * - {@link UseCaseScope#GLOBAL_AND_TENANT} - Global and Tenant based validity limits are applicable.
 */
public enum UseCaseScope {
    /**
     * Global scoped use cases.
     */
    GLOBAL("GLOBAL", true, false),
    /**
     * Tenant scoped use cases.
     */
    TENANT("TENANT", false, true),
    /**
     * Use cases which can have both global and tenant limits.
     */
    GLOBAL_AND_TENANT("GLOBAL_AND_TENANT", true, true);


    /**
     * Name of scope to be {@link UseCaseScope#toString}.
     */
    private String name;
    /**
     * Defines if the given scope needs global limits or not.
     */
    private boolean globalScope;
    /**
     * Defines if the given scope needs tenant limits or not.
     */
    private boolean tenantScope;

    /**
     * Definition of the use case.
     * @param name name of scope to be returned by {@link UseCaseScope#toString}
     * @param globalScope defining if it is global scope.
     * @param tenantScope defining if it is a tenant scope.
     */
    UseCaseScope(String name, boolean globalScope, boolean tenantScope) {
        // Every constant sets at least one of the two flags; GLOBAL_AND_TENANT sets both.
        this.name = name;
        this.globalScope = globalScope;
        this.tenantScope = tenantScope;
    }

    @Override
    public String toString() {
        // Includes both flags, for example TENANT gives "TENANT{false,true}".
        // UseCaseDefinition.hashCode uses this string, so changing the format changes those hash
        // codes.
        return name + "{" + globalScope + "," + tenantScope + "}";
    }

    /**
     * Get global scope.
     *
     * @return global scope.
     */
    public boolean isGlobal() {
        // True for GLOBAL and GLOBAL_AND_TENANT, false for TENANT.
        return globalScope;
    }

    /**
     * Get tenant scope.
     *
     * @return tenant scope.
     */
    public boolean isTenant() {
        return tenantScope;
    }
}
