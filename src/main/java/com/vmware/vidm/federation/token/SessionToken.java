package com.vmware.vidm.federation.token;

import com.vmware.vidm.common.auth.token.AuthToken;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Pairs an auth token with its expiry time and an optional maximum session age that starts empty.
 * withMaxSessionAge is protected, so only package or subclass code can set the age; it mutates
 * this instance and returns it for chaining.
 */
public class SessionToken {
    private AuthToken token;
    private LocalDateTime expiryDate;
    private Optional<Long> maxSessionAge;

    public SessionToken(AuthToken token, LocalDateTime expiryDate) {
        this.token = token;
        this.expiryDate = expiryDate;
        this.maxSessionAge = Optional.empty();
    }

    public AuthToken getToken() {
        return token;
    }

    public LocalDateTime getExpiryDate() {
        return expiryDate;
    }

    /**
     * An optional Session Timeout.
     * @return the session timeout attribute for setting in the token
     */
    public Optional<Long> getMaxSessionAge() {
        return maxSessionAge;
    }

    protected SessionToken withMaxSessionAge(Optional<Long> maxSessionAge) {
        this.maxSessionAge = maxSessionAge;
        return this;
    }
}
