/*
 * Formattable exception for an expired test-login token. It keeps the whole token object for
 * callers but exposes only the token's string value as a message parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TestLoginTokenExpiredException extends FormattableRuntimeException {

    public static final String TOKEN_EXPIRED_MESSAGE_BY_TOKEN = "test.login.token.expired.by.token";
    public static final String TOKEN_TOKEN_PARAM = "token";

    /**
     * Marked transient, so the token is dropped when the exception is serialized, and getToken
     * returns null after deserialization.
     */
    private final transient TestLoginToken token;

    private TestLoginTokenExpiredException(final String key, final TestLoginToken token) {
        super(key);
        this.token = token;
    }

    public static TestLoginTokenExpiredException withToken(final TestLoginToken token) {
        return (TestLoginTokenExpiredException) new TestLoginTokenExpiredException(
                TOKEN_EXPIRED_MESSAGE_BY_TOKEN, token).addParameter(TOKEN_TOKEN_PARAM, token.getToken());
    }

    public TestLoginToken getToken() {
        return token;
    }
}
