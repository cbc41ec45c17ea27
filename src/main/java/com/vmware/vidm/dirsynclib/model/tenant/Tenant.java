/*
 * Holds the four values needed to identify and reach a tenant: tenant id, client id, client secret
 * and tenant URL. Bean Validation requires each one to be non-blank. Plain setters and chaining
 * with-methods fill the same mutable instance, and nothing is checked on assignment, so a caller
 * must run a validator before relying on the values.
 */
package com.vmware.vidm.dirsynclib.model.tenant;

import jakarta.validation.constraints.NotBlank;

@SuppressWarnings("ALL")
public class Tenant
{
    /**
     * Each key is passed as a constraint message. It contains no braces, so a violation carries
     * the key string itself rather than interpolated text.
     */
    public static final String MSG_TENANT_ID_REQUIRED = "dirsynclib.tenantId.required";
    public static final String MSG_CLIENT_ID_REQUIRED = "dirsynclib.clientId.required";
    public static final String MSG_CLIENT_SECRET_REQUIRED = "dirsynclib.clientSecret.required";
    public static final String MSG_TENANT_URL_REQUIRED = "dirsynclib.tenantUrl.required";

    @NotBlank( message = MSG_TENANT_ID_REQUIRED )
    private String tenantId;

    @NotBlank( message = MSG_CLIENT_ID_REQUIRED )
    private String clientId;

    @NotBlank( message = MSG_CLIENT_SECRET_REQUIRED )
    private String clientSecret;

    @NotBlank( message = MSG_TENANT_URL_REQUIRED )
    private String tenantUrl;

    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId( String tenantId )
    {
        this.tenantId = tenantId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId( String clientId )
    {
        this.clientId = clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret( String clientSecret )
    {
        this.clientSecret = clientSecret;
    }

    public String getTenantUrl()
    {
        return tenantUrl;
    }

    public void setTenantUrl( String tenantUrl )
    {
        this.tenantUrl = tenantUrl;
    }

    /**
     * Each with-method sets the field on this instance and returns it, so new
     * Tenant().withTenantId(a).withClientId(b) builds one object and makes no copy.
     */
    public Tenant withTenantId(final String tenantId){
        setTenantId( tenantId );

        return this;
    }

    public Tenant withClientId(final String clientId){
        setClientId( clientId );

        return this;
    }
    public Tenant withClientSecret(final String clientSecret){
        setClientSecret( clientSecret );

        return this;
    }
    public Tenant withTenantUrl(final String tenantUrl){
        setTenantUrl( tenantUrl );

        return this;
    }
}
