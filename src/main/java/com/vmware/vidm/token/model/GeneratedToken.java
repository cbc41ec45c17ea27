package com.vmware.vidm.token.model;

import com.vmware.vidm.token.datastore.model.TokenType;

import jakarta.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Wrapper class for returning a requested token, the token Id, and optionally the maximum session age for the flow
 * in which the token was generated.
 */
@ParametersAreNonnullByDefault
public class GeneratedToken {
    private TokenType tokenType;
    private String token;
    private String originalTokenId;
    /**
     * Null when the flow sets no maximum session age.
     */
    @Nullable private Integer maxSessionAge;

    /**
     * The token value comes before its type. Only maxSessionAge may be null; the other arguments
     * are stored as given.
     */
    public GeneratedToken(String token, TokenType tokenType, String originalTokenId, @Nullable Integer maxSessionAge) {
        this.token = token;
        this.tokenType = tokenType;
        this.originalTokenId = originalTokenId;
        this.maxSessionAge = maxSessionAge;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public String getToken() {
        return token;
    }

    @Nullable
    public Integer getMaxSessionAge() {
        return maxSessionAge;
    }

    public String getOriginalTokenId() {
        return originalTokenId;
    }
}
