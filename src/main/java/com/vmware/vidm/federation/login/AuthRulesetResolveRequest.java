/*
 * Mutable request for resolving the auth rule set for a token, built by passing the token to the
 * constructor and chaining with-methods that each set one field and return the same instance. The
 * optional resource UUID and forced authn context start as Optional.empty, the enrollment flags
 * start false and the enrollment status starts null until set. toString prints every field but
 * shows only the token's id rather than the token itself.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.Optional;
import java.util.UUID;

public class AuthRulesetResolveRequest {

    /**
     * Starts empty rather than null; passing null to withResourceUuid would replace it with null,
     * and the same holds for the forced authn context.
     */
    private Optional<UUID> resourceUuid = Optional.empty();
    private Optional<String> forceAuthRequestedAuthnContext = Optional.empty();
    /**
     * Primitive flags default to false, so an enrollment flow counts only when a with-method sets
     * it.
     */
    private boolean isWindows10Enrollment;
    private AuthToken authToken;
    private boolean isDeviceEnrollmentFlow;
    private boolean fido2Enrollment;
    private boolean hubEnrollment;
    private String enrollmentStatus;

    public AuthRulesetResolveRequest(final AuthToken authToken) {
        this.authToken = authToken;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public Optional<UUID> getResourceUuid() {
        return resourceUuid;
    }

    public Optional<String> getForceAuthRequestedAuthnContext() {
        return forceAuthRequestedAuthnContext;
    }

    public boolean isWindows10Enrollment() {
        return isWindows10Enrollment;
    }

    public boolean isDeviceEnrollmentFlow() {
        return isDeviceEnrollmentFlow;
    }

    public boolean isFido2Enrollment() {
        return fido2Enrollment;
    }

    public boolean isHubEnrollment() {
        return hubEnrollment;
    }

    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public AuthRulesetResolveRequest withResourceUuid(final Optional<UUID> resourceUuid) {
        this.resourceUuid = resourceUuid;
        return this;
    }

    public AuthRulesetResolveRequest withForceAuthRequestedAuthnContext(final Optional<String> forceAuthRequestedAuthnContext) {
        this.forceAuthRequestedAuthnContext = forceAuthRequestedAuthnContext;
        return this;
    }

    public AuthRulesetResolveRequest withIsWindows10Enrollment(final boolean isWindows10Enrollment) {
        this.isWindows10Enrollment = isWindows10Enrollment;
        return this;
    }

    /**
     * The parameter name differs from the field, but this sets isDeviceEnrollmentFlow.
     */
    public AuthRulesetResolveRequest withIsDeviceEnrollmentFlow(final boolean isDeviceEnrollment) {
        this.isDeviceEnrollmentFlow = isDeviceEnrollment;
        return this;
    }

    public AuthRulesetResolveRequest withFido2Enrollment(final boolean fido2Enrollment) {
        this.fido2Enrollment = fido2Enrollment;
        return this;
    }

    public AuthRulesetResolveRequest withHubEnrollment(final boolean hubEnrollment) {
        this.hubEnrollment = hubEnrollment;
        return this;
    }

    public AuthRulesetResolveRequest withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
    }

    @Override
    public String toString() {
        // Optional.ofNullable keeps a null token from throwing here; it then prints
        // Optional.empty, otherwise Optional[tokenId].
        return "{" +
                "resourceUuid=" + resourceUuid +
                ", forceAuthNContext=" + forceAuthRequestedAuthnContext +
                ", isWindows10Enrollment=" + isWindows10Enrollment +
                ", isDeviceEnrollmentFlow=" + isDeviceEnrollmentFlow +
                ", isFido2Enrollment=" + fido2Enrollment +
                ", isHubEnrollment=" + hubEnrollment +
                ", enrollmentStatus=" + enrollmentStatus +
                ", tokenId=" + Optional.ofNullable(authToken).map(AuthToken::getTokenId) +
                '}';
    }
}
