package com.vmware.vidm.common.auth;

/**
 * JWS algorithms an auth token can be signed with: RSA (RS*) or ECDSA (ES*) with SHA-256/384/512.
 */
public enum AuthTokenAlgorithm {
    RS256,
    RS384,
    RS512,
    ES256,
    ES384,
    ES512
}
