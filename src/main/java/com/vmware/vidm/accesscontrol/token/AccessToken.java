package com.vmware.vidm.accesscontrol.token;

import com.vmware.horizon.common.api.token.JWSHeader;
import com.vmware.horizon.common.api.token.JWT;
import com.vmware.horizon.common.api.token.JWTException;

public class AccessToken extends JWT<TokenClaims> {

    private AccessToken() {
    }

    public AccessToken(TokenClaims claims) {
        this.claims = claims;
    }

    public TokenClaims getAccessTokenClaims() {
        return claims;
    }

    public JWSHeader getAccessTokenJwsHeader() {
        return jwsHeader;
    }

    /**
     * The private constructor gives decodeJwt a blank token to fill. TokenClaims.class is passed
     * as the claims type, the type that getAccessTokenClaims returns.
     */
    public static AccessToken decodeAccessToken(final String token) throws JWTException {
        AccessToken accessToken = new AccessToken();
        decodeJwt(token, accessToken, TokenClaims.class);
        return accessToken;
    }
}
