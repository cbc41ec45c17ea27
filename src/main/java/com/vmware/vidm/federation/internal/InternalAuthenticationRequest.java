/*
 * Describes an internal authentication request for one tenant, login context and auth type, with
 * an optional user hint, domain, attributes, request parameters and a multi-factor flag. The
 * public constructor sets the required ids and stamps a random request id and the current UTC
 * time. The with* methods then set the optional parts and return this for chaining. Getters map
 * each field to a short JSON name such as tnt, ctx or att, and unknown properties are ignored on
 * read.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalAuthenticationRequest {

    private String tenantId;
    private UUID loginContextUuid;
    private UUID authTypeId;
    /**
     * Optional fields start as Optional.empty and the maps start as empty maps. Getters therefore
     * return non-null values unless a with* method that takes an Optional is passed null.
     */
    private Optional<UserIdentifierTO> userIdentifierHint = Optional.empty();
    private Optional<String> userDomain = Optional.empty();
    private Map<String, String> userAttributes = Collections.emptyMap();
    private Map<String, String> requestParameters = Collections.emptyMap();
    private boolean multiFactorAuth;
    private LocalDateTime issueTime;
    private String requestId;

    /**
     * Used by deserialization. It leaves requestId and issueTime null until the JSON supplies
     * them.
     */
    private InternalAuthenticationRequest() {
    }

    public InternalAuthenticationRequest(String tenantId, UUID loginContextUuid,
                                         UUID authType) {
        this.tenantId = tenantId;
        this.loginContextUuid = loginContextUuid;
        this.authTypeId = authType;
        // The request id is the decimal string of a random int from 0 up to Integer.MAX_VALUE
        // minus one, such as "73105". Nothing here checks it for uniqueness.
        this.requestId = String.valueOf(ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE));
        // Taken from the UTC clock but stored without a zone, so readers must treat it as UTC.
        this.issueTime = LocalDateTime.now(Clock.systemUTC());
    }

    @JsonProperty("tnt")
    public String getTenantId() {
        return tenantId;
    }

    @JsonProperty("ctx")
    public UUID getLoginContextUuid() {
        return loginContextUuid;
    }

    @JsonProperty("ati")
    public UUID getAuthTypeId() {
        return authTypeId;
    }

    @JsonProperty("dmn")
    public Optional<String> getUserDomain() {
        return userDomain;
    }

    /**
     * LocalDateTime has no offset, so the iss value must be read as UTC to match what the
     * constructor stored.
     */
    @JsonProperty("iss")
    public LocalDateTime getIssueTime() {
        return issueTime;
    }

    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public InternalAuthenticationRequest withIssueTime(final LocalDateTime issueTime) {
        this.issueTime = issueTime;
        return this;
    }
    @JsonProperty("req")
    public String getRequestId() {
        return requestId;
    }


    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public InternalAuthenticationRequest withRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Wraps a possibly null domain, so null becomes Optional.empty.
     */
    public InternalAuthenticationRequest withUserDomain(String userDomain) {
        this.userDomain = Optional.ofNullable(userDomain);
        return this;
    }

    /**
     * Stores the Optional as given, so passing null makes getUserDomain return null.
     */
    public InternalAuthenticationRequest withUserDomain(Optional<String> optionalDomain) {
        this.userDomain = optionalDomain;
        return this;
    }

    @JsonProperty("att")
    public Map<String, String> getUserAttributes() {
        return userAttributes;
    }

    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public InternalAuthenticationRequest withUserAttributes(Map<String, String> userAttributes) {
        // A null map is replaced with an empty one, so getUserAttributes returns non-null after
        // this call; a non-null map is kept by reference, not copied.
        this.userAttributes = Optional.ofNullable(userAttributes).orElseGet(Collections::emptyMap);
        return this;
    }

    @JsonProperty("param")
    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public InternalAuthenticationRequest withRequestParameters(@Nullable Map<String, String> requestParameters) {
        // Same null handling as withUserAttributes: null becomes an empty map, and a given map is
        // kept by reference.
        this.requestParameters = Optional.ofNullable(requestParameters).orElseGet(Collections::emptyMap);
        return this;
    }

    @JsonProperty("mfa")
    public boolean isMultiFactorAuth() {
        return multiFactorAuth;
    }

    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public InternalAuthenticationRequest withMultiFactorAuth(boolean multiFactorAuth) {
        this.multiFactorAuth = multiFactorAuth;
        return this;
    }

    @JsonProperty("hint")
    public Optional<UserIdentifierTO> getUserIdentifierHint() {
        return userIdentifierHint;
    }

    /**
     * Unlike withUserDomain there is no overload that takes a nullable value, and passing null
     * here stores null.
     */
    public InternalAuthenticationRequest withUserIdentifierHint(final Optional<UserIdentifierTO> userIdentifierHint) {
        this.userIdentifierHint = userIdentifierHint;
        return this;
    }
}
