/*
 * Endpoint path constants built from one shared prefix; the class cannot be instantiated.
 */
package com.vmware.vidm.auth.common.resource;

public class Paths {
    public static final String TAG_LOGIN = "login";

    public static final String LOGIN_INPUT_PATH_PREFIX = "/auth/login/input";
    public static final String DOMAIN_SELECTION = LOGIN_INPUT_PATH_PREFIX + "/domain";
    public static final String LOGIN_USER_ID_INPUT = LOGIN_INPUT_PATH_PREFIX + "/useridentifier";
    /**
     * Resolves to "/auth/login/input/useridentifier/domain", nested under the user identifier
     * path.
     */
    public static final String DOMAIN_SELECTION_USER = LOGIN_USER_ID_INPUT + "/domain";

    private Paths() {
        throw new IllegalStateException("This class should not be instantiated");
    }
}
