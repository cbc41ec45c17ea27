/*
 * Holds string constants for the crypto service's HTTP routes and OpenAPI tags: a /crypto base,
 * health paths, and route templates. The {keyContainerType} and {id} segments are built from the
 * variable-name constants, so route templates and path-parameter lookups share one spelling.
 */
package com.vmware.vidm.crypto;

@SuppressWarnings("checkstyle:constantname")
public class Paths {

    public static final String TAG_ROOT = "root";
    public static final String BASE_API = "/crypto";
    public static final String TAG_HEALTH = "health";
    /**
     * HEALTH resolves to "/crypto/health". READY is relative, so a method-level path nested under
     * it yields "/crypto/health/ready".
     */
    public static final String HEALTH = BASE_API + "/" + TAG_HEALTH;
    public static final String READY = "/ready";
    public static final String ENCRYPT_PATH = "/encrypter";
    public static final String DECRYPT_PATH = "/decrypter";
    public static final String ALGORITHMS_PATH = "/algorithms";
    public static final String ALGORITHM_ID = "algorithmId";
    public static final String KEY_CONTAINER_TYPE_PATH_VAR = "keyContainerType";
    public static final String ID = "id";
    /**
     * Unlike the other templates, ID_PATH has no leading slash.
     */
    public static final String ID_PATH = "{" + ID + "}";
    public static final String KEYS_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/keys";
    /**
     * This expands to "/{keyContainerType}/keys/{id}", which is KEYS_PATH plus an id segment.
     */
    public static final String KEYS_ID_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/keys/{" + ID + "}";
    public static final String REVERT_TO_OLD_KEY_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/revert";
    public static final String GET_CERT_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/cert";
    public static final String GET_JWKS_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/jwks";
    public static final String GET_ACTIVE_SIGNING_KEY_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/signing-key";
    public static final String SIGNING_ALGORITHM = "alg";
    public static final String SIGN_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/signature";
    public static final String SIGN_WITH_OTA_PATH = "/jwt/ota/signature";
    public static final String UNWRAP_PATH = "/{" + KEY_CONTAINER_TYPE_PATH_VAR + "}/unwrapper";
    public static final String CSR_PATH = "/csr";
    /**
     * This resolves to "/crypto/metrics" and sits beside HEALTH under the base path.
     */
    public static final String METRICS_ENDPOINT = BASE_API + "/metrics";

    private Paths() {
        // Non instantiable;
    }
}
