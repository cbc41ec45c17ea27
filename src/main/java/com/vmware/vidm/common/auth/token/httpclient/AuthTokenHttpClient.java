package com.vmware.vidm.common.auth.token.httpclient;

import com.vmware.vidm.common.auth.token.AuthToken;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

public interface AuthTokenHttpClient {
    public static final String UTF8_ENCODING = "UTF-8";
    /**
     * Shared by implementations for decoding response bodies.
     */
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8_ENCODING);

    /**
     * Boxed so that an implementation can return null when revocation status is unknown.
     */
    Boolean isRevoked(@Nonnull AuthToken token);

    /** Gets the public key attribute of the tenant from the auth service */
    String getPublicKeyAttributeFromServer(@Nonnull String tenant) throws IOException;
}
