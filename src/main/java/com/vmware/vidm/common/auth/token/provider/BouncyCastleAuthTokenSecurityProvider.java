/*
 * Supplies a JCE provider fetched once at construction and translates token algorithm names into
 * signature algorithm names through a fixed static table.
 */
package com.vmware.vidm.common.auth.token.provider;

import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.auth.AuthTokenAlgorithm;

import jakarta.annotation.Nonnull;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

/**
 * Class keeps and handle internal security provider
 */
public class BouncyCastleAuthTokenSecurityProvider
    implements AuthTokenSecurityProvider {

    /**
     * Six entries, RSA and ECDSA at three digest sizes; any other enum constant maps to null.
     */
    private static final Map<AuthTokenAlgorithm, String> algMap = new HashMap<AuthTokenAlgorithm, String>() {
        {
            put(AuthTokenAlgorithm.RS256, "SHA256WITHRSA");
            put(AuthTokenAlgorithm.RS384, "SHA384WITHRSA");
            put(AuthTokenAlgorithm.RS512, "SHA512WITHRSA");
            put(AuthTokenAlgorithm.ES256, "SHA256WITHECDSA");
            put(AuthTokenAlgorithm.ES384, "SHA384WITHECDSA");
            put(AuthTokenAlgorithm.ES512, "SHA512WITHECDSA");
        }
    };

    /**
     * Containing internal security provider
     */
    private Provider provider;

    /**
     * The provider is resolved once here, so every later getProvider call returns the same
     * instance.
     */
    public BouncyCastleAuthTokenSecurityProvider() {
        this
        .provider = SecurityProviderHelper.getJceProvider();
    }

    @Override
    public Provider getProvider() {
        return this.provider;
    }

    @Override
    public String getAlgorithm(
        @Nonnull final String authTokenAlgorithm) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name; for example "ES384"
        // resolves to SHA384WITHECDSA.
        return algMap.get(AuthTokenAlgorithm.valueOf(authTokenAlgorithm));
    }

    
}
