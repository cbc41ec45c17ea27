package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.AuthTokenAlgorithm;

import java.security.PublicKey;

import lombok.Getter;

/**
 * Container to band together the crypto public key and its ID.
 * <p>
 * KID is a long integer value used to order the keys. The larger values
 * indicate the newer key, and should be used to sign new auth tokens.
 */
class AuthTokenPublicKey {

    @Getter
    private final PublicKey publicKey;

    @Getter
    private final AuthTokenAlgorithm alg;

    @Getter
    private final long kid;

    /**
     * Stores the arguments as given, without checks. The kid orders keys, and a larger value means
     * a newer key.
     */
    public AuthTokenPublicKey(PublicKey publicKey, AuthTokenAlgorithm alg, long kid) throws
        AuthTokenException {
        super();
        this.publicKey = publicKey;
        this.alg = alg;
        this.kid = kid;
    }
}
