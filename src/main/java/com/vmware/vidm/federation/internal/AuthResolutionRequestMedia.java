/*
 * Request body that asks for authentication to be resolved for one user token, optionally against
 * a single resource and with flags that describe the enrollment flow in progress. Callers
 * construct it with the token and chain with* methods, each of which assigns one field and returns
 * this. Jackson can fill it through the private no-arg constructor and ignores unknown properties.
 * Equality and hashing defer to the parent media type.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(name = "AuthResolutionRequest", description = "Represents auth resolution request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResolutionRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.resolution.request+json";

    private String userToken;
    private UUID resourceUuid;
    /**
     * Carries a requested authentication context. Per the response schema, when this is present
     * the returned auth time is for that auth type instead of the most recent authentication.
     */
    private String forceAuthRequestedAuthnContext;
    /**
     * The four boolean flags default to false, so a request built only from a token describes none
     * of the enrollment flows.
     */
    private boolean windows10Enrollment;
    private boolean deviceEnrollmentFlow;
    private boolean fido2Enrollment;
    private boolean hubEnrollment;
    private String enrollmentStatus;

    /**
     * Gives deserialization a no-argument constructor, while other code must use the token
     * constructor because this one is private.
     */
    private AuthResolutionRequestMedia(){}

    public AuthResolutionRequestMedia(String userToken){
        this.userToken = userToken;
    }

    @Schema(description = "Valid session / access token of the user", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getUserToken() {
        return userToken;
    }

    /**
     * Left null for a login request, as the schema says, since no resource is being accessed then.
     */
    @Schema(description = "UUID of the resource being accessed. For login this value is not set.",
            example = "0955c658-0132-44bb-bc6a-57b95de2e3d5")
    public UUID getResourceUuid(){
        return this.resourceUuid;
    }

    @Schema(description = "Force authentication context if present in the request")
    public String getForceAuthRequestedAuthnContext() {
        return this.forceAuthRequestedAuthnContext;
    }

    @Schema(description = "Indicates if this request is for windows 10 enrollment flow")
    public boolean isWindows10Enrollment() {
        return windows10Enrollment;
    }

    @Schema(description = "Indicates if the request is for device enrollment flow")
    public boolean isDeviceEnrollmentFlow() {
        return deviceEnrollmentFlow;
    }

    @Schema(description = "Indicates if the request is for FIDO authenticator registration (enrollment)")
    public boolean isFido2Enrollment() {
        return fido2Enrollment;
    }

    @Schema(description = "Indicates the enrollment status of the device")
    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    @Schema(description = "Indicates if the request is for HUB MFA enrollment")
    public boolean isHubEnrollment() {
        return hubEnrollment;
    }

    public AuthResolutionRequestMedia withResourceUuid(final UUID resourceUuid){
        this.resourceUuid = resourceUuid;
        return this;
    }

    public AuthResolutionRequestMedia withForceAuthRequestedAuthnContext(final String forceAuthRequestedAuthnContext){
        this.forceAuthRequestedAuthnContext = forceAuthRequestedAuthnContext;
        return this;
    }

    /**
     * The getter is isWindows10Enrollment, so under JavaBean naming the JSON property is
     * windows10Enrollment, even though this builder method uses the withIs prefix.
     */
    public AuthResolutionRequestMedia withIsWindows10Enrollment(final boolean isWindows10Enrollment){
        this.windows10Enrollment = isWindows10Enrollment;
        return this;
    }

    public AuthResolutionRequestMedia withIsDeviceEnrollmentFlow(final boolean isDeviceEnrollmentFlow) {
        this.deviceEnrollmentFlow = isDeviceEnrollmentFlow;
        return this;
    }

    public AuthResolutionRequestMedia withFido2Enrollment(final boolean fido2Enrollment) {
        this.fido2Enrollment = fido2Enrollment;
        return this;
    }

    /**
     * Takes a free-form string; nothing in this class checks it against a fixed set of statuses.
     */
    public AuthResolutionRequestMedia withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
    }

    public AuthResolutionRequestMedia withHubEnrollment(final boolean hubEnrollment) {
        this.hubEnrollment = hubEnrollment;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
