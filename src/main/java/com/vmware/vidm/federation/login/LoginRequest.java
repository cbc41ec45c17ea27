/*
 * Mutable holder for the inputs to a login: user and domain hints, flags for forced
 * re-authentication and failure handling, a destination, a resource id, enrollment data and raw
 * request parameters. Values are set through fluent with* methods, each of which assigns one field
 * and returns the same instance so calls can be chained, and are read back through getters.
 * Nothing is validated or copied on the way in, unset string and UUID fields stay null, and unset
 * booleans stay false.
 */
package com.vmware.vidm.federation.login;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginRequest {
    private String domainHint;
    private String userIdentifierHint;
    private String legacyUsernameHint;
    private String legacyEmailHint;
    /**
     * Primitive, so it reads false until withForceNewAuthentication sets it; the getter boxes it,
     * so its Boolean result is never null.
     */
    private boolean forceNewAuthentication;
    private String forceAuthRequestContext;
    private String destination;
    private String encodedInvalidDestination;
    private UUID resourceUuid;
    private boolean isWindows10Enrollment;
    private boolean returnFailureResponse;
    private String enrollmentStatus;
    /**
     * Starts as an empty mutable HashMap, so a request built without withRequestParameters still
     * yields a non-null map; withRequestParameters replaces this instance instead of merging into
     * it.
     */
    private Map<String, String> requestParameters = new HashMap<>();

    public String getDomainHint() {
        return domainHint;
    }

    /**
     * Returns the stored map itself, so changes made through it by the caller are seen by this
     * request and by anyone else holding the same map.
     */
    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    public String getUserIdentifierHint() {
        return userIdentifierHint;
    }

    public String getLegacyUsernameHint() {
        return legacyUsernameHint;
    }

    public String getLegacyEmailHint() {
        return legacyEmailHint;
    }

    public Boolean getForceNewAuthentication() {
        return forceNewAuthentication;
    }

    public String getForceAuthRequestContext() {
        return forceAuthRequestContext;
    }

    /**
     * Same effect as withForceAuthRequestContext but without returning the instance, for callers
     * that are not chaining.
     */
    public void setForceAuthRequestContext(String forceAuthRequestContext) {
        this.forceAuthRequestContext = forceAuthRequestContext;
    }

    public String getDestination() {
        return destination;
    }

    public String getEncodedInvalidDestination() {
        return encodedInvalidDestination;
    }

    public UUID getResourceUuid() {
        return resourceUuid;
    }

    public boolean isWindows10Enrollment() {
        return isWindows10Enrollment;
    }

    public boolean getReturnFailureResponse() {
        return returnFailureResponse;
    }

    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public LoginRequest withDomainHint(final String domainHint) {
        this.domainHint = domainHint;
        return this;
    }

    public LoginRequest withUserIdentifierHint(final String userIdentifierHint) {
        this.userIdentifierHint = userIdentifierHint;
        return this;
    }

    public LoginRequest withLegacyUsernameHint(final String legacyUsernameHint) {
        this.legacyUsernameHint = legacyUsernameHint;
        return this;
    }

    public LoginRequest withLegacyEmailHint(final String legacyEmailHint) {
        this.legacyEmailHint = legacyEmailHint;
        return this;
    }

    public LoginRequest withForceNewAuthentication(final boolean forceNewAuthentication) {
        this.forceNewAuthentication = forceNewAuthentication;
        return this;
    }

    public LoginRequest withForceAuthRequestContext(final String forceAuthRequestContext) {
        this.forceAuthRequestContext = forceAuthRequestContext;
        return this;
    }

    /**
     * Stored as a plain string; no parsing or checking is done here.
     */
    public LoginRequest withDestination(final String destination) {
        this.destination = destination;
        return this;
    }

    public LoginRequest withEncodedInvalidDestination(final String encodedInvalidDestination) {
        this.encodedInvalidDestination = encodedInvalidDestination;
        return this;
    }

    public LoginRequest withResourceUuid(final UUID resourceUuid) {
        this.resourceUuid = resourceUuid;
        return this;
    }

    public LoginRequest withIsWindows10Enrollment(final boolean isWindows10Enrollment) {
        this.isWindows10Enrollment = isWindows10Enrollment;
        return this;
    }

    public LoginRequest withReturnFailureResponse(final boolean returnFailureResponse) {
        this.returnFailureResponse = returnFailureResponse;
        return this;
    }

    public LoginRequest withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
    }

    /**
     * Keeps a reference to the caller's map, not a copy, and accepts null, in which case
     * getRequestParameters returns null instead of the default empty map.
     */
    public LoginRequest withRequestParameters(Map<String, String> requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

}
