/*
 * Holds configuration key names, and their allowed values, that choose where revocation checks and
 * public keys come from, plus a qualifier name for a root-tenant-id supplier.
 */
package com.vmware.vidm.common.auth.token;

public class AuthTokenValidatorConfigConstants {
    //------------------- Revocation Check ------------------------
    public static final String REVOCATION_CHECK_SOURCE =
            "token.revocation.check.source";
    /**
     * Both source keys accept local and remote_saas; remote_token belongs only to revocation and
     * remote_crypto only to public keys.
     */
    public static final String REVOCATION_CHECK_SOURCE_REMOTE_SAAS =
            "remote_saas";
    public static final String REVOCATION_CHECK_SOURCE_REMOTE_TOKEN =
            "remote_token";
    public static final String REVOCATION_CHECK_SOURCE_LOCAL =
            "local";

    //------------------- Public Keys ------------------------
    public static final String PUBLIC_KEY_SOURCE =
            "token.public.key.source";
    public static final String PUBLIC_KEY_SOURCE_REMOTE_SAAS =
            "remote_saas";
    public static final String PUBLIC_KEY_SOURCE_REMOTE_CRYPTO =
            "remote_crypto";
    public static final String PUBLIC_KEY_SOURCE_LOCAL =
            "local";

    public static final String ROOT_TENANT_ID_SUPPLIER_QUALIFIER_NAME =
            "gateway-mesh-root-tenant-provider";
}
