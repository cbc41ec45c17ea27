/*
 * Extends the authentication record with failure details: a failure code, an optional user domain,
 * user identifier and message, and an in-memory identity provider. Constructors accept Optionals
 * and store them as nullable fields, which the getters rewrap. Static factories build common
 * failures stamped with the current UTC time and an empty SAML method. They then set a fixed or
 * exception-derived message directly on the field, because the shorter constructor leaves it
 * empty.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.internal.UserIdentifierTO;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FailedAuthContext extends AuthContext {

    private AuthFailureCode failureCode;
    private String userDomain;
    private UserIdentifierTO userIdentifier;
    private String failureMessage;
    /**
     * No constructor sets it; withIdentityProvider fills it.
     */
    private IdentityProvider identityProvider;

    // empty constructor required for jackson de-serialization
    private FailedAuthContext() {
    }

    public FailedAuthContext(AuthType authType, String samlAuthnContext, LocalDateTime authTime, AuthFailureCode failureCode) {
        // Delegates with no message, domain, identifier or attributes.
        this(authType, samlAuthnContext, authTime, failureCode, Optional.empty(), Optional.empty(), Optional.empty());
    }

    public FailedAuthContext(AuthType authType, String samlAuthnContext, LocalDateTime authTime, AuthFailureCode failureCode,
                             Optional<String> failureMessage, Optional<String> userDomainOptional, Optional<UserIdentifierTO> userNameIdOptional) {
        this(authType, samlAuthnContext, authTime, failureCode, failureMessage, userDomainOptional, userNameIdOptional, Collections.emptyMap());
    }

    public FailedAuthContext(AuthType authType, String samlAuthnContext, LocalDateTime authTime, AuthFailureCode failureCode,
                             Optional<String> failureMessage, Optional<String> userDomainOptional, Optional<UserIdentifierTO> userNameIdOptional,
                             Map<String, String> userAttributesMap) {
        // AuthContext copies the attributes, so the caller's map is not retained.
        super(authType, samlAuthnContext, authTime, userAttributesMap);
        this.failureCode = failureCode;
        this.userDomain = userDomainOptional.orElse(null);
        this.userIdentifier = userNameIdOptional.orElse(null);
        this.failureMessage = failureMessage.orElse(null);
    }

    public static FailedAuthContext failedToCompleteAuthentication(AuthType authType, Throwable ex) {

        // Uses an empty SAML method and the system UTC clock, so the time is in UTC whatever the
        // server's zone.
        final FailedAuthContext failedAuthContext = new FailedAuthContext(authType,
                "", LocalDateTime.now(Clock.systemUTC()), AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING);

        // A null exception leaves the message empty. Otherwise the toString of
        // ExceptionUtils.cleanseTop(ex), which gives the class name plus message, becomes the
        // text.
        failedAuthContext.failureMessage = Optional.ofNullable(ex)
                .map(ExceptionUtils::cleanseTop)
                .map(Throwable::toString)
                .orElse(null);
        return failedAuthContext;
    }

    public static FailedAuthContext noMatchingIdpFailure(AuthType requiredAuthType) {
        FailedAuthContext failedAuthContext = new FailedAuthContext(requiredAuthType,
                "", LocalDateTime.now(Clock.systemUTC()),
                AuthFailureCode.AUTH_CONFIG_NOT_FOUND);
        // The message is fixed text; the failure code distinguishes this case from wrongIdpConfig.
        failedAuthContext.failureMessage = "No matching third party IDP found";
        return failedAuthContext;
    }

    public static FailedAuthContext wrongIdpConfig(AuthType requiredAuthType) {
        FailedAuthContext failedAuthContext = new FailedAuthContext(requiredAuthType,
                "", LocalDateTime.now(Clock.systemUTC()),
                AuthFailureCode.ERROR_PROCESSING_IDP_CONFIG);
        failedAuthContext.failureMessage = "Invalid configuration of the third party IDP.";
        return failedAuthContext;
    }

    /**
     * Sets the provider on this instance and returns it for chaining; AuthContext has no such
     * field.
     */
    public FailedAuthContext withIdentityProvider(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
        return this;
    }

    @JsonProperty("failCode")
    public AuthFailureCode getFailureCode() {
        return failureCode;
    }

    @JsonProperty("usrDmn")
    public Optional<String> getUserDomain() {
        return Optional.ofNullable(userDomain);
    }

    @JsonProperty("usrId")
    public Optional<UserIdentifierTO> getUserIdentifier() {
        return Optional.ofNullable(userIdentifier);
    }

    public Optional<String> getFailureMessage() {
        return Optional.ofNullable(failureMessage);
    }

    public Optional<IdentityProvider> getIdentityProvider() {
        return Optional.ofNullable(identityProvider);
    }
}
