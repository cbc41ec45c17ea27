/*
 * Carries the outcome of one authentication as a mutable object mapped to JSON. A constructor sets
 * tenant, login context, auth type, time, status and reference request id; chained with-methods
 * fill the remaining fields and return this same instance rather than a copy. Getters expose most
 * properties under short JSON keys, and ignoreUnknown lets reading skip keys the class does not
 * know. The user identifier, domain and attributes are returned wrapped in Optional because
 * nothing forces them to be set.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Models an internal authentication response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalAuthenticationResponse {

    private String tenantId;

    private UUID loginContextUuid;

    private UUID authTypeId;

    private LocalDateTime authTime;

    private UserIdentifierTO userIdentifier;

    private String userDomain;

    private Map<String, String> userAttributes;

    private boolean jitEnabled;

    /**
     *  Status of the authentication
     */
    private Status status;

    private List<UUID> directoryIds;

    private String failureMessage;

    private String referenceRequestId;

    /**
     * Five outcomes: SUCCESS plus four kinds of non-success, which keeps a denial or a
     * configuration problem apart from a plain failure.
     */
    public enum Status {
        SUCCESS, FAILURE, DENIED, CONFIGURATION_ERROR, PROCESSING_FAILURE
    }

    /**
     * Delegates with every argument null, so all references start null and jitEnabled starts false
     * until with-methods set them.
     */
    public InternalAuthenticationResponse() {
        this(null, null, null, null, null, null);
    }

    /**
     * The authType argument is stored as authTypeId; user identifier, domain, attributes,
     * directory ids and failure message are not covered here and stay null.
     */
    public InternalAuthenticationResponse(String tenantId,
                                          UUID loginContextUuid,
                                          UUID authType,
                                          LocalDateTime authTime,
                                          Status status, String referenceRequestId) {
        this.tenantId = tenantId;
        this.loginContextUuid = loginContextUuid;
        this.authTypeId = authType;
        this.authTime = authTime;
        this.status = status;
        this.referenceRequestId = referenceRequestId;
        
    }

    /**
     * Each annotated getter names the JSON key, here tnt, so serialized output uses three-letter
     * keys rather than field names.
     */
    @JsonProperty("tnt")
    public String getTenantId() {
        return tenantId;
    }

    public InternalAuthenticationResponse withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @JsonProperty("ctx")
    public UUID getLoginContextUuid() {
        return loginContextUuid;
    }

    public InternalAuthenticationResponse withLoginContextUuid(UUID loginContextUuid) {
        this.loginContextUuid = loginContextUuid;
        return this;
    }

    @JsonProperty("ati")
    public UUID getAuthTypeId() {
        return authTypeId;
    }

    public InternalAuthenticationResponse withAuthTypeId(UUID authTypeId) {
        this.authTypeId = authTypeId;
        return this;
    }

    @JsonProperty("atm")
    public LocalDateTime getAuthTime() {
        return authTime;
    }

    public InternalAuthenticationResponse withAuthTime(LocalDateTime authTime) {
        this.authTime = authTime;
        return this;
    }

    /**
     * Wraps the field with Optional.ofNullable, giving Optional.empty() when withUserIdentifier
     * was never called or was passed null.
     */
    @JsonProperty("uin")
    public Optional<UserIdentifierTO> getUserIdentifier() {
        return Optional.ofNullable(userIdentifier);
    }

    public InternalAuthenticationResponse withUserIdentifier(UserIdentifierTO userIdentifier) {
        this.userIdentifier = userIdentifier;
        return this;
    }

    @JsonProperty("dmn")
    public Optional<String> getUserDomain() {
        return Optional.ofNullable(userDomain);
    }

    public InternalAuthenticationResponse withUserDomain(String userDomain) {
        this.userDomain = userDomain;
        return this;
    }

    @JsonProperty("att")
    public Optional<Map<String, String>> getUserAttributes() {
        return Optional.ofNullable(userAttributes);
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through this response.
     */
    public InternalAuthenticationResponse withUserAttributes(Map<String, String> userAttributes) {
        this.userAttributes = userAttributes;
        return this;
    }

    @JsonProperty("jit")
    public boolean isJitEnabled() {
        return jitEnabled;
    }

    public InternalAuthenticationResponse withJitEnabled(boolean jitEnabled) {
        this.jitEnabled = jitEnabled;
        return this;
    }

    @JsonProperty("sts")
    public Status getStatus() {
        return status;
    }

    public InternalAuthenticationResponse withStatus(Status status) {
        this.status = status;
        return this;
    }

    @JsonProperty("req")
    public String getReferenceRequestId() {
        return referenceRequestId;
    }

    public InternalAuthenticationResponse withReferenceRequestId(final String referenceRequestId) {
        this.referenceRequestId = referenceRequestId;
        return this;
    }

    /**
     * Carries no JsonProperty annotation, so Jackson uses the name derived from the getter,
     * directoryIds, unlike the short keys elsewhere.
     */
    public List<UUID> getDirectoryIds() {
        return directoryIds;
    }

    /**
     * Keeps the given list by reference; it is not copied.
     */
    public InternalAuthenticationResponse withDirectoryIds(final List<UUID> directoryIds) {
        this.directoryIds = directoryIds;
        return this;
    }

    /**
     * Uses the full word failure as its key, not a three-letter code.
     */
    @JsonProperty("failure")
    public String getFailureMessage() {
        return failureMessage;
    }

    public InternalAuthenticationResponse withFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
        return this;
    }
}
