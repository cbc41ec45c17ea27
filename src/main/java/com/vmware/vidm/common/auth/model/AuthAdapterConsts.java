/*
 * Gathers constants shared by auth adapters: names of configuration and login attributes, default
 * text values, Boolean flags used when describing attributes, and keys under which validation
 * error details are reported. All members are public static final, so the class holds no state.
 */
package com.vmware.vidm.common.auth.model;

/**
 * Constants used by the AuthAdapters
 *
 */
public class AuthAdapterConsts
{
    public static final String ENABLED = "enabled";
    public static final String USERNAME_TEXTFIELD_READONLY = "userNameTextFieldReadonly";

    /**
     * Defaults are the text forms of booleans, matching the String values held in the adapter
     * configuration maps.
     */
    public static final String DEFAULT_TRUE = "true";
    public static final String DEFAULT_FALSE = "false";

    // Default attributes
    public static final String TENANT_SIGNING_CERT = "_tenantSigningCert";

    public static final String EXTERNAL_ACCESS_TOKEN = "externalAccessToken";

    public static final String IDM_TENANT_NAME = "idmTenantName";

    public static final String NUM_ATTEMPTS  =  "NUM_ATTEMPTS";

    /**
     * EMPTY is the zero-length string, not null, so it passes null checks but fails
     * StringUtils.isNotBlank.
     */
    public static final String EMPTY  =  "";

    /**
     * These flags are boxed Boolean values; passing one where a boolean is expected unboxes it,
     * and none of them is null.
     */
    public static final Boolean REQUIRED = true;
    public static final Boolean NOT_REQUIRED = false;
    public static final Boolean IS_SENSITIVE = true;
    public static final Boolean NOT_SENSITIVE = false;
    public static final Boolean READONLY = true;
    public static final Boolean NOT_READONLY = false;
    /**
     * NO_IMAGE is null, so it may only be passed where null is accepted; calling any method on it
     * throws NullPointerException.
     */
    public static final String NO_IMAGE = null;


    // AirWatch external access token related defines
    public static final String AIRWATCH_EAT_AUTH_ADAPTER_CTX = "urn:vmware:names:ac:classes:AirWatchExtAccessTokenAuth";
    public static final String AIRWATCH_EXT_ACCESS_TOKEN_AUTH_METHOD_NAME =  "identityProvider.embedded.authMethod.airwatchExternalAccessToken";
    //attribute names
    public static final String AW_API_KEY = "apiKey";
    public static final String AW_USER_API_KEY = "userApiKey";
    public static final String AW_API_ENDPOINT = "apiEndpoint";
    public static final String AW_API_CERT = "apiCertificate";
    public static final String AW_API_CERT_PWD = "apiCertificatePassword";
    public static final String AW_API_GROUP_ID = "apiGroupId";
    public static final String AW_EXT_ACCESS_TOKEN_LIFETIME_SECONDS = "extAccessTokenLifetimeSeconds";
    public static final String AW_MDM_UDID = "mdmUdid";
    public static final String AW_APP_BUNDLE_ID = "bundleId";

    /**
     * These three keys name the entries that carry a validation error's message, its key and its
     * parameters.
     */
    public static final String VALIDATION_ERROR_MESSAGE = "VALIDATION_ERROR_MESSAGE";
    public static final String VALIDATION_ERROR_KEY = "VALIDATION_ERROR_KEY";
    public static final String VALIDATION_ERROR_PARAMS = "VALIDATION_ERROR_PARAMS";

}
