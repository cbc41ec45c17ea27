package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.common.auth.token.AuthToken;

/**
 * This class represents the parameters used during template based client
 * requests.
 */
public class OAuth2TemplateBasedClientRequest {
    /** The tenant Id. */
    private String tenantId;

    /** The app product Id. */
    private String appProductId;

    /** The redirect URI token is to be sent to. */
    private String redirectUri;


    /** Requested scope. */
    private String scope;

    /** The client generated deviceID. */
    private String userDeviceId;

    /** The authenticated user token. */
    private AuthToken token;

    /**
     * The device name
     */
    private String deviceName;

    /**
     * Flag that indicates a user instigated token request
     */
    private boolean displayUserGrant;


    /**
     * Returns the tenant Id.
     *
     * @return the tenant Id
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Sets the tenant Id.
     *
     * @param tenantId the tenant Id
     */
    public void setTenantId(final String tenantId) {
        // Every field is null until set; this class marks no field as required and checks none of
        // them.
        this.tenantId = tenantId;
    }

    /**
     * Returns the app product Id.
     *
     * @return the app product Id
     */
    public String getAppProductId() {
        return appProductId;
    }

    /**
     * Sets the app product Id.
     *
     * @param appProductId the app product Id
     */
    public void setAppProductId(final String appProductId) {
        this.appProductId = appProductId;
    }

    /**
     * Returns the redirect uri for the template.
     *
     * @return the redirect uri for the template 
     */
    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * Sets the redirect uri for the template.
     *
     * @param redirectUri the redirect uri for the template
     */
    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * Returns the requested scope.
     *
     * @return requested scope
     */
    public String getScope() {
        // A single string as received; nothing here splits it into separate scopes or validates
        // it.
        return scope;
    }

    /**
     * Sets the requested scope.
     *
     * @param scope the requested scope
     */
    public void setScope(final String scope) {
        this.scope = scope;
    }

    /**
     * Returns the user device Id.
     *
     * @return the user device Id
     */
    public String getUserDeviceId() {
        return userDeviceId;
    }

    /**
     * Sets the user device id.
     *
     * @param userDeviceId the user device id to set
     */
    public void setUserDeviceId(final String userDeviceId) {
        this.userDeviceId = userDeviceId;
    }

    /**
     * Returns the user authentication token.
     *
     * @return the authentication token
     */
    public AuthToken getToken() {
        // Holds the caller's token reference as assigned; no copy is made here.
        return token;
    }

    /**
     * Sets the user authentication token.
     *
     * @param authToken the authentication token
     */
    public void setToken(final AuthToken authToken) {
        this.token = authToken;
    }

    /**
     * Returns the device name.
     *
     * @return device name
     */
    public String getDeviceName() {
        // Null until set; the name is stored as given, with no length or format check.
        return deviceName;
    }

    /**
     * Sets the device name.
     *
     * @param deviceName a device name
     */
    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns flag that indicates user instigated token request.
     *
     * @return returns whether user instigated the request or not
     */
    public boolean isDisplayUserGrant() {
        // Defaults to false when never set.
        return displayUserGrant;
    }

    /**
     * Sets flag that indicates user instigated token request.
     *
     * @param displayUserGrant the flag that indicates user instigated token request
     */
    public void setDisplayUserGrant(final boolean displayUserGrant) {
        this.displayUserGrant = displayUserGrant;
    }

    /**
     * Sets the tenant id and returns the instance of this POJO.
     *
     * @param tenantId the tenant Id to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withTenantId(final String tenantId) {
        // The with methods assign the fields directly and return this, so a request can be built
        // in one chained expression; each one matches its setter.
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sets the app product id and returns the instance of this POJO.
     *
     * @param appProductId the app product id to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withAppProductId(final String appProductId) {
        this.appProductId = appProductId;
        return this;
    }

    /**
     * Sets the redirect uri for the template and returns the instance of this POJO.
     *
     * @param redirectUri the redirect uri to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    /**
     * Sets the user device Id and returns the instance of this POJO.
     *
     * @param userDeviceId the user device id to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withUserDeviceId(final String userDeviceId) {
        this.userDeviceId = userDeviceId;
        return this;
    }

    /**
     * Sets the requested scope and returns the instance of this POJO.
     *
     * @param scope the request scope to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withScope(final String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * Sets the user authentication token and returns the instance of this POJO.
     *
     * @param token the user authentication token to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withToken(final AuthToken token) {
        this.token = token;
        return this;
    }

    /**
     * Sets device name and returns the instance of this POJO.
     *
     * @param deviceName device name to set
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withDeviceName(final String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /**
     * Sets the flag that indicates User grant and returns the instance of this POJO.
     *
     * @param displayUserGrant the flag that indicates the user grant status
     * @return the instance of this POJO
     */
    public OAuth2TemplateBasedClientRequest withDisplayUserGrant(final Boolean displayUserGrant) {
        // The Boolean argument is unboxed into a primitive field, so passing null throws
        // NullPointerException here; the setter takes a primitive instead.
        this.displayUserGrant = displayUserGrant;
        return this;
    }
}
