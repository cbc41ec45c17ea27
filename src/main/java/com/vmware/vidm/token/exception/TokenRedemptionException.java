/*
 * Runtime exception for token redemption failures. Each factory wraps the underlying throwable as
 * the cause under a fixed key and adds no parameters.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TokenRedemptionException extends FormattableRuntimeException {

    private static final long serialVersionUID = -4614575784167357583L;

    public static final String KEY_TOKEN_CREATION_UNSUCCESS = "token.creation.not.successful";
    public static final String KEY_TOKEN_CREATE_ADD_FAILED = "token.create.and.add.failed";
    public static final String KEY_SIGNING_FAILED = "signing.call.failed";

    public TokenRedemptionException(String errorKey, Throwable th) {
        super(errorKey, th);
    }

    /**
     * Failure while creating the JWT, with key token.creation.not.successful.
     */
    public static TokenRedemptionException withJwtCreation(Throwable th) {
        return new TokenRedemptionException(TokenRedemptionException.KEY_TOKEN_CREATION_UNSUCCESS, th);
    }

    /**
     * Failure while creating and adding a new token, with key token.create.and.add.failed.
     */
    public static TokenRedemptionException withNewTokenCreation(Throwable th) {
        return new TokenRedemptionException(TokenRedemptionException.KEY_TOKEN_CREATE_ADD_FAILED, th);
    }

    /**
     * Failure in the signing call, with key signing.call.failed.
     */
    public static TokenRedemptionException withJwtSigningFailure(Throwable th) {
        return new TokenRedemptionException(KEY_SIGNING_FAILED, th);
    }

}
