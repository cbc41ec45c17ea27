/*
 * Formattable exception for a failed OAuth client creation for a test-login token. It is built
 * only through withTenantId, which records the tenant id under tenantId.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TestLoginTokenOAuthClientCreationFailureException extends FormattableRuntimeException {

    public static final String TEST_LOGIN_TOKEN_CREATION_ERROR = "test.login.token.oauth.client.creation.error";
    public static final String PARAM_ID = "tenantId";

    private TestLoginTokenOAuthClientCreationFailureException(final String key) {
        super(key);
    }

    public static TestLoginTokenOAuthClientCreationFailureException withTenantId(final String tenantId) {
        // The cast is needed because addParameter returns the superclass type.
        return (TestLoginTokenOAuthClientCreationFailureException) new TestLoginTokenOAuthClientCreationFailureException(
                TEST_LOGIN_TOKEN_CREATION_ERROR).addParameter(PARAM_ID, tenantId);
    }

}
