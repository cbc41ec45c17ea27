/*
 * Converts between tenant ids and their aliases in both directions.
 */
package com.vmware.vidm.accesscontrol;

public interface TenantAliasService {

    String fetchTenantName(String tenantIdOrTenantAlias);

    String fetchAliasForTenant(String tenantId);

}
