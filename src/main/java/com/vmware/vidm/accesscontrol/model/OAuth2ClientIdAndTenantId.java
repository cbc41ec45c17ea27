/*
 * Exposes only a client id and tenant id pair, with no setters.
 */
package com.vmware.vidm.accesscontrol.model;

public interface OAuth2ClientIdAndTenantId {

    String getTenantId();

    String getClientId();
}
