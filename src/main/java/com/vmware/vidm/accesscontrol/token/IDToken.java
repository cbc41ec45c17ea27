package com.vmware.vidm.accesscontrol.token;

import com.vmware.horizon.common.api.token.JWSHeader;
import com.vmware.horizon.common.api.token.JWT;
import com.vmware.horizon.common.api.token.JWTException;

public class IDToken extends JWT<IDTokenClaims> {

    public IDToken(IDTokenClaims claims) {
        this.claims = claims;
    }

    private IDToken() {
    }

    public IDTokenClaims getIDTokenClaims() {
        return claims;
    }

    public JWSHeader getIDTokenJwsHeader() {
        return jwsHeader;
    }

    /**
     * The private constructor gives decodeJwt a blank token to fill as IDTokenClaims, the type that
     * getIDTokenClaims returns.
     */
    public static IDToken decodeIDToken(final String token) throws JWTException {
        IDToken idToken = new IDToken();
        decodeJwt(token, idToken, IDTokenClaims.class);
        return idToken;
    }
}
