/*
 * Reports OIDC logout failures: a bad ID token hint, a rejected redirect URI, or a failed token
 * revocation. Each static factory passes one of the three public keys to the constructor, which
 * forwards it to FormattableRuntimeException with no parameters or cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OpenIdLogoutException extends FormattableRuntimeException {

    public static final String KEY_INVALID_REDIRECT_URI   = "oidc.logout.invalid.redirect.uri";
    public static final String KEY_FAILED_REVOCATION      = "oidc.logout.failed.token.revocation";
    public static final String KEY_INVALID_ID_TOKEN       = "oidc.logout.invalid.idtoken";

    /**
     * Public, so code can also raise this exception with a key other than the three defined here.
     */
    public OpenIdLogoutException(String key) {
        super(key);
    }

    public static OpenIdLogoutException forInvalidIDTokenHint() {
        return new OpenIdLogoutException(KEY_INVALID_ID_TOKEN);
    }

    public static OpenIdLogoutException forInvalidRedirectUrl() {
        return new OpenIdLogoutException(KEY_INVALID_REDIRECT_URI);
    }

    public static OpenIdLogoutException failedToRevokeToken() {
        return new OpenIdLogoutException(KEY_FAILED_REVOCATION);
    }
}
