/*
 * Lists the kinds of deletion task. Each constant's toString returns text identical to its name.
 */
package com.vmware.vidm.accesscontrol;

public enum DeleteTenantResourcesType {
    DELETE_TENANT_RESOURCES("DELETE_TENANT_RESOURCES"),
    DELETE_API_CLIENTS("DELETE_API_CLIENTS"),
    DELETE_EMERGENCY_CLIENTS("DELETE_EMERGENCY_CLIENTS"),
    DELETE_API_TOKENS("DELETE_API_TOKENS");;

	private String value;

    DeleteTenantResourcesType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
