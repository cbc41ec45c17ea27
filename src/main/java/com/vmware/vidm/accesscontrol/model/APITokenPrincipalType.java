/*
 * Principal kinds an API-token request is sorted into: user, tenant admin client, or client
 * credentials.
 */
package com.vmware.vidm.accesscontrol.model;

public enum APITokenPrincipalType {
    USER,
    TENANT_ADMIN_CLIENT,
    CLIENT_CREDENTIALS
}
