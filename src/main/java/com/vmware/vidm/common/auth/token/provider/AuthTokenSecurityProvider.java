package com.vmware.vidm.common.auth.token.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.Provider;

/**
 * Class keeps security provider.
 */
public interface AuthTokenSecurityProvider {

    /**
     * Return internal security provider
     * @return {@link java.security.Provider}
     */
    Provider getProvider();

    /**
     * Returns algorithm by AuthTokenAlgorithm sys ID
     * @param authTokenAlgorithm AuthTokenAlgorithm sys ID
     * @return String
     */
    @Nullable
    String getAlgorithm(@Nonnull final String authTokenAlgorithm);
}
