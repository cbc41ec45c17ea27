/*
 * Holds the state of one login flow so that later steps can read and update what earlier steps
 * stored. An instance is created only through the nested Builder, which gives it a random id and
 * links it both ways with the current RequestContext. It is then changed in place through the
 * chaining with/as methods. Most getters map to short JSON property names. Members marked
 * @JsonIgnore, such as the token context, request context and API-call flags, are kept only in
 * memory. The success and failure lists are handed out read-only and changed only through the
 * replace or append methods.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.user.UserIdentifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc This object holds the context for any individual login flow and serves as the mechanism for storing / retrieving
 *      data across multiple steps in the flow.
 *
 */
@ParametersAreNonnullByDefault
public class LoginContext extends CachedObject {
    private String tenantId;
    private UUID contextUuid;
    private LocalDateTime startTime;
    /**
     * Optional fields start as Optional.empty() rather than null, so getters return an empty
     * Optional until a step stores a value.
     */
    private Optional<UserIdentifier> userIdentifier = Optional.empty();
    private Optional<String> domainHint = Optional.empty();
    private Optional<String> destination = Optional.empty();
    private Optional<String> encodedInvalidDestination = Optional.empty();
    private Optional<UUID> resourceUuid = Optional.empty();
    private boolean forceAuth;
    private Optional<String> forceAuthRequestContext = Optional.empty();
    private boolean windows10Enrollment;
    private boolean returnFailureResponse;
    private Optional<UserContext> userContext = Optional.empty();
    /**
     * This list instance stays owned by this object for its whole life: the replace method clears
     * and refills it instead of swapping the reference, so earlier read-only views from the getter
     * keep showing current contents.
     */
    private List<SuccessAuthContext> successfulAuthContextList = new ArrayList<>();
    private List<FailedAuthContext> failedAuthContextList = new ArrayList<>();
    private Optional<AuthenticationContext> currentAuthContext = Optional.empty();
    private boolean localAdminLogin;
    private boolean loginDisclaimerAccepted;
    private Optional<DeviceType> deviceType = Optional.empty();
    /**
     * withAuthTypeChoices stores the caller's list reference rather than a copy, so later changes
     * the caller makes to that list show through here.
     */
    private List<AuthType> authTypeChoices = new ArrayList<>();
    private Optional<UUID> authTypeChoice = Optional.empty();
    private String enrollmentStatus;
    /**
     * The builder first stores the caller's map here, and build() then replaces it with a new
     * filtered map.
     */
    private Map<String, String> requestParameters = new HashMap<>();
    private Optional<UUID> fingerprintOrgNetwork = Optional.empty();
    private String initialUserAgent;
    private String initialRequestIp;
    /**
     * Serialized under this abbreviated name, unlike the other flags whose JSON names come from
     * getter annotations.
     */
    @JsonProperty("flbkAuthPrmpt")
    private boolean fallbackAuthPrompted;

    // These fields are not serialized.
    @JsonIgnore
    private Optional<TokenContext> tokenContext = Optional.empty();
    /**
     * Not serialized, so a context read back from JSON has no request context unless
     * withRequestContext sets one; withTokenContext dereferences this field.
     */
    @JsonIgnore
    private RequestContext requestContext;
    @JsonIgnore
    private boolean apiCall;
    @JsonIgnore
    private boolean tokenExchange;

    /**
     * Prevent direct construction of this object, must use the builder
     */
    private LoginContext() {
    }

    /**
     * Only set these as part of the builder
     */
    private LoginContext(final String tenantId, final UUID contextUuid) {
        this();
        this.contextUuid = contextUuid;
        this.tenantId = tenantId;
    }

    /**
     * The short JSON names on these getters make up the serialized form, so renaming one breaks
     * reading contexts stored under the old name.
     */
    @JsonProperty("tnt")
    public String getTenantId() {
        return tenantId;
    }

    @JsonProperty("id")
    public UUID getContextUuid() {
        return contextUuid;
    }

    @JsonProperty("start")
    public LocalDateTime getStartTime() {
        return startTime;
    }

    @JsonProperty("uhint")
    public Optional<UserIdentifier> getUserIdentifier() {
        return userIdentifier;
    }

    @JsonProperty("dmnHint")
    public Optional<String> getDomainHint() {
        return domainHint;
    }

    @JsonProperty("dest")
    public Optional<String> getDestination() {
        return destination;
    }

    @JsonProperty("encInvalidDest")
    public Optional<String> getEncodedInvalidDestination() {
        return encodedInvalidDestination;
    }

    @JsonProperty("resId")
    public Optional<UUID> getResourceUuid() {
        return resourceUuid;
    }

    @JsonProperty("forceAuth")
    public boolean isForceAuth() {
        return forceAuth;
    }

    @JsonProperty("forceAuthCtx")
    public Optional<String> getForceAuthRequestContext() {
        return forceAuthRequestContext;
    }

    @JsonProperty("win10Enroll")
    public boolean isWindows10Enrollment() {
        return windows10Enrollment;
    }

    @JsonProperty("rtnFail")
    public boolean isReturnFailureResponse() {
        return returnFailureResponse;
    }

    @JsonProperty("currCtx")
    public Optional<AuthenticationContext> getCurrentAuthContext() {
        return currentAuthContext;
    }

    @JsonIgnore
    public RequestContext getRequestContext() {
        return requestContext;
    }

    @JsonProperty("usrCtx")
    public Optional<UserContext> getUserContext() {
        return userContext;
    }

    @JsonIgnore
    public Optional<TokenContext> getTokenContext() {
        return tokenContext;
    }

    @JsonProperty("successAuth")
    public List<SuccessAuthContext> getSuccessfulAuthContextList() {
        // Callers get an unmodifiable view, so trying to add through it throws
        // UnsupportedOperationException; use withSuccessfulAuthContext to append instead.
        return Collections.unmodifiableList(successfulAuthContextList);
    }

    @JsonProperty("failedAuth")
    public List<FailedAuthContext> getFailedAuthContextList() {
        return Collections.unmodifiableList(failedAuthContextList);
    }

    @JsonProperty("localAdm")
    public boolean isLocalAdminLogin() {
        return localAdminLogin;
    }

    @JsonProperty("reqParams")
    public Map<String, String> getRequestParameters() {
        // Unlike the auth lists, this returns the live map, so callers can change the stored
        // parameters directly.
        return requestParameters;
    }

    @JsonProperty("authTypeChoices")
    @Nonnull
    public List<AuthType> getAuthTypeChoices() {
        // Guards against a null list, which the field can hold after withAuthTypeChoices(null) or
        // deserialization of a null value, so callers can always iterate.
        return authTypeChoices == null ? Collections.emptyList() : authTypeChoices;
    }

    @JsonProperty("authTypeChoice")
    public Optional<UUID> getAuthTypeChoice() {
        return authTypeChoice;
    }

    @JsonIgnore
    public Optional<UUID> getFingerprintOrgNetwork() {
        return fingerprintOrgNetwork;
    }

    @JsonIgnore
    public boolean isApiCall() {
        return apiCall;
    }

    @JsonIgnore
    public boolean isTokenExchange() {
        return tokenExchange;
    }

    /**
     * Whether the user has accepted the login disclaimer
     */
    public boolean isLoginDisclaimerAccepted() {
        return loginDisclaimerAccepted;
    }

    /**
     * Set the user has accepted the login disclaimer
     */
    public LoginContext asLoginDisclaimerAccepted() {
        // One-way flag: nothing shown resets the disclaimer once it is accepted.
        loginDisclaimerAccepted = true;
        return this;
    }

    /**
     * Whether the user was ever prompted to fallback authentication
     */
    public boolean isFallbackAuthPrompted() {
        return fallbackAuthPrompted;
    }

    /**
     * Note that the user was prompted to fallback authentication
     */
    public LoginContext asFallbackAuthPrompted() {
        fallbackAuthPrompted = true;
        return this;
    }

    /**
     * Clear fallback auth prompted flag
     */
    protected LoginContext clearFallbackAuthPrompted() {
        // Protected, so only code in this package or subclasses can reset the flag that
        // asFallbackAuthPrompted sets.
        fallbackAuthPrompted = false;
        return this;
    }

    public Optional<DeviceType> getDeviceType() {
        return deviceType;
    }

    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    /**
     * User agent of the request that started the login flow
     */
    protected String getInitialUserAgent() {
        return initialUserAgent;
    }

    /**
     * IP of the request that started the login flow
     */
    protected String getInitialRequestIp() {
        return initialRequestIp;
    }

    protected LoginContext withRequestContext(final RequestContext requestContext) {
        this.requestContext = requestContext;
        // Sets the back-link so the request context can reach this login context; a null argument
        // throws NullPointerException here.
        this.requestContext.setLoginContext(this);
        return this;
    }

    protected LoginContext withUserIdentifier(final Optional<UserIdentifier> userIdentifier) {
        this.userIdentifier = userIdentifier;
        return this;
    }

    protected LoginContext withDomainHint(final Optional<String> domainHint) {
        this.domainHint = domainHint;
        return this;
    }

    public LoginContext withUserContext(final Optional<UserContext> userContext) {
        this.userContext = userContext;
        return this;
    }

    public LoginContext withTokenContext(final Optional<TokenContext> tokenContext) {
        this.tokenContext = tokenContext;
        // An empty token context also clears the auth token held by the request context, keeping
        // the two in step; this needs requestContext to be non-null.
        if(!tokenContext.isPresent()) {
            this.requestContext.clearAuthToken();
        }

        return this;
    }

    public LoginContext withSuccessfulAuthContextList(final List<SuccessAuthContext> successfulAuthContextList) {
        // Clears first, then copies, so passing this object's own getter view empties the list:
        // the view is already empty when addAll reads it.
        this.successfulAuthContextList.clear();
        this.successfulAuthContextList.addAll(successfulAuthContextList);

        return this;
    }

    public LoginContext withFailedAuthContextList(final List<FailedAuthContext> failedAuthContextList) {
        this.failedAuthContextList.clear();
        this.failedAuthContextList.addAll(failedAuthContextList);

        return this;
    }

    /**
     * Appends without checking, so the same failure can be recorded more than once.
     */
    protected LoginContext withFailedAuthContext(FailedAuthContext failedAuthContext) {
        this.failedAuthContextList.add(failedAuthContext);
        return this;
    }

    protected LoginContext withSuccessfulAuthContext(SuccessAuthContext successAuthContext) {
        this.successfulAuthContextList.add(successAuthContext);
        return this;
    }

    public LoginContext withCurrentAuthenticationContext(Optional<AuthenticationContext> authenticationContext) {
        this.currentAuthContext = authenticationContext;
        return this;
    }

    public LoginContext withDeviceType(final Optional<DeviceType> deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public LoginContext withAuthTypeChoices(@Nonnull final List<AuthType> authTypeChoices) {
        // The @Nonnull annotation is not enforced; a null argument is stored, and the getter later
        // reports it as an empty list.
        this.authTypeChoices = authTypeChoices;
        return this;
    }

    public LoginContext withAuthTypeChoice(@Nullable final UUID authTypeId) {
        // A null id becomes Optional.empty(), which clears any earlier choice.
        this.authTypeChoice = Optional.ofNullable(authTypeId);
        return this;
    }

    public LoginContext withFingerprintOrgNetwork(Optional<UUID> orgNetwork) {
        this.fingerprintOrgNetwork = orgNetwork;
        return this;
    }

    /**
     * Builder class for the login object
     *
     */
    public static class Builder {
        private LoginContext loginContext;

        public Builder(final String tenantId, final RequestContext requestContext) {
            // Each builder creates its context immediately with a fresh random UUID, so the with
            // methods below write straight into the object that build() returns.
            this.loginContext = new LoginContext(tenantId, UUID.randomUUID()).withRequestContext(requestContext);
        }

        public Builder asApiCall() {
            this.loginContext.apiCall = true;
            return this;
        }

        /**
         * Mark the request as being a token exchange
         * This also marks it as an API call
         */
        public Builder asTokenExchange() {
            // A token exchange always also counts as an API call, so build() will set the device
            // type to UNKNOWN for it.
            this.loginContext.apiCall = true;
            this.loginContext.tokenExchange = true;
            return this;
        }

        public Builder withUserIdentifier(final UserIdentifier userIdentifier) {
            // A null argument gives an empty Optional instead of null; the other Optional setters
            // in this builder do the same.
            this.loginContext.userIdentifier = Optional.ofNullable(userIdentifier);
            return this;
        }

        public Builder withDomainHint(final String domainHint) {
            this.loginContext.domainHint = Optional.ofNullable(domainHint);
            return this;
        }

        public Builder withDestination(final String destination) {
            this.loginContext.destination = Optional.ofNullable(destination);
            return this;
        }

        public Builder withEncodedInvalidDestination(final String encodedInvalidDestination) {
            this.loginContext.encodedInvalidDestination = Optional.ofNullable(encodedInvalidDestination);
            return this;
        }

        public Builder withResourceUuid(final UUID resourceUuid) {
            this.loginContext.resourceUuid = Optional.ofNullable(resourceUuid);
            return this;
        }

        public Builder withIsForceAuth(final boolean isForceAuth) {
            this.loginContext.forceAuth = isForceAuth;
            return this;
        }

        public Builder withForceAuthRequestContext(final String forceAuthRequestContext) {
            this.loginContext.forceAuthRequestContext = Optional.ofNullable(forceAuthRequestContext);
            return this;
        }

        public Builder withIsWindows10Enrollment(final boolean isWindows10Enrollment) {
            this.loginContext.windows10Enrollment = isWindows10Enrollment;
            return this;
        }

        public Builder withReturnFailureResponse(final boolean returnFailureResponse) {
            this.loginContext.returnFailureResponse = returnFailureResponse;
            return this;
        }

        public Builder withLocalAdminLogin(final boolean isLocalAdminLogin) {
            this.loginContext.localAdminLogin = isLocalAdminLogin;
            return this;
        }

        public Builder withEnrollmentStatus(final String enrollmentStatus) {
            this.loginContext.enrollmentStatus = enrollmentStatus;
            return this;
        }

        public Builder withRequestParameters(final Map<String, String> requestParameters) {
            // The map is held by reference until build() replaces it; a null map makes build()
            // throw NullPointerException when it streams the entries.
            this.loginContext.requestParameters = requestParameters;
            return this;
        }

        /**
         * Build the login object, stamping the start time, dropping blank request parameters and
         * recording the initial user agent and request IP
         */
        public LoginContext build() {
            // Stamped from the UTC clock but stored as a LocalDateTime without a zone, so readers
            // must treat it as UTC.
            this.loginContext.startTime = LocalDateTime.now(Clock.systemUTC());
            // Drops entries whose value is null, empty or whitespace: for example {a="x", b=" ",
            // c=null} becomes {a="x"}. Filtering out nulls first also keeps Collectors.toMap from
            // throwing on null values.
            this.loginContext.requestParameters = this.loginContext.requestParameters.entrySet().stream()
                    .filter(parameterEntry -> StringUtils.isNotBlank(parameterEntry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // This runs after the flags are set, so asApiCall or asTokenExchange called before
            // build() always leads to DeviceType.UNKNOWN.
            if (this.loginContext.isApiCall()) {
                // For API calls the device type is not determined
                this.loginContext.deviceType = Optional.of(DeviceType.UNKNOWN);
            }

            // The request context's user agent and IP are copied at build time, so later changes
            // to that context do not change these recorded values.
            this.loginContext.initialUserAgent = this.loginContext.requestContext.getUserAgent();
            this.loginContext.initialRequestIp = this.loginContext.requestContext.getRequestIP();

            // build() returns the same instance each time, so a second call re-stamps the start
            // time and filters the map again on that same object.
            return this.loginContext;
        }
    }
}
