/*
 * Formattable exception for a test-login token that could not be found. Two factories choose the
 * key by how the lookup was made, either by numeric id or by token string. Each factory pairs its
 * key with the matching parameter name, id or token.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TestLoginTokenNotFoundException extends FormattableRuntimeException {

    public static final String TOKEN_NOT_FOUND_MESSAGE_BY_TOKEN = "test.login.token.not.found.by.token";

    public static final String TOKEN_NOT_FOUND_MESSAGE_BY_ID = "test.login.token.not.found.by.id";

    public static final String TOKEN_TOKEN_PARAM = "token";
    public static final String TOKEN_ID_PARAM = "id";

    private TestLoginTokenNotFoundException(final String key) {
        super(key);
    }

    /**
     * No null check is made here; the id is passed on exactly as given.
     */
    public static TestLoginTokenNotFoundException withTokenId(final Integer testLoginTokenId) {
        return (TestLoginTokenNotFoundException) new TestLoginTokenNotFoundException(
                TOKEN_NOT_FOUND_MESSAGE_BY_ID).addParameter(TOKEN_ID_PARAM, testLoginTokenId);
    }

    /**
     * The token string is stored under the token parameter, separate from the id parameter used by
     * withTokenId.
     */
    public static TestLoginTokenNotFoundException withToken(final String token) {
        return (TestLoginTokenNotFoundException) new TestLoginTokenNotFoundException(
                TOKEN_NOT_FOUND_MESSAGE_BY_TOKEN).addParameter(TOKEN_TOKEN_PARAM, token);
    }

}
