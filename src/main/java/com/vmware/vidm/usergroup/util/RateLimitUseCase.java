/*
 * Holds the string keys that name the SCIM 2 search, get and modify use cases for rate limiting.
 */
package com.vmware.vidm.usergroup.util;

public class RateLimitUseCase {

    private RateLimitUseCase() {
    }

    public static final String SCIM_2_SEARCH = "scim2-search";
    public static final String SCIM_2_GET = "scim2-get";
    public static final String SCIM_2_MODIFY = "scim2-modify";

}
