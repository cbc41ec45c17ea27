/*
 * Models the parameters of a login request as JSON bound onto private fields through explicit
 * @JsonProperty names, many of them short or lower-case wire names that differ from the Java field
 * names. Callers build instances with the implicit no-argument constructor and chained with
 * methods, each of which mutates and returns the same object. Getters carry schema documentation
 * and Jakarta Bean Validation constraints, so length and format checks run when a validator
 * inspects the getter properties. Most Boolean getters turn an absent value into false, but
 * getForceNewAuthentication and getWs1SupportAuth return the raw, possibly null, field.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Optional;
import java.util.UUID;

@Schema(description = "Represents a login request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.login+json";

    /**
     * A request must use the JSON name on each field, not the Java name; for example the domain
     * hint arrives as "domain" and the destination as "dest".
     */
    @JsonProperty("domain")
    private String domainHint;
    @JsonProperty("forceNewAuthentication")
    private Boolean forceNewAuthentication;
    @JsonProperty("dest")
    private String destination;
    @JsonProperty("resourceUuid")
    private UUID resourceUuid;
    @JsonProperty("isWindows10EnrollmentFlow")
    private Boolean isWindows10Enrollment;
    @JsonProperty("returnFailureResponse")
    private Boolean returnFailureResponse;
    /**
     * Bound from the lower-case key "loginprompt" and checked through getLoginPrompt by the user
     * identifier constraint with max 250.
     */
    @JsonProperty("loginprompt")
    private String loginPrompt;
    // INFO: legacy param, used for username hints
    @JsonProperty("u")
    private String legacyUsernameHint;
    // INFO: legacy param, used for email hints
    @JsonProperty("email")
    private String legacyEmailHint;
    /**
     * Jackson parses this key's string into a UUID, so a malformed value fails deserialization
     * instead of reaching getContextUuid.
     */
    @JsonProperty("loginContextId")
    private UUID contextUuid;
    /**
     * The key is capitalized "RelayState"; a lower-case "relaystate" would be dropped as an
     * unknown property rather than rejected, because the class ignores unknown properties.
     */
    @JsonProperty("RelayState")
    private String relayState;
    /**
     * Bound from "clearuserstore" and read through getClearUserDomainSelection, which maps an
     * absent value to false.
     */
    @JsonProperty("clearuserstore")
    private Boolean isClearUserDomainSelection;
    @JsonProperty("skipOptionalVidmCheck")
    private Boolean skipOptionalVidmCheck;
    @JsonProperty("forceAuthRequestedAuthnContext")
    private String forceAuthRequestedAuthInfo;
    @JsonProperty("token")
    private String token;
    @JsonProperty("vcsauth")
    private Boolean isVcsAuth;
    @JsonProperty("orgId")
    private String orgId;
    @JsonProperty("isDeviceEnrollmentFlow")
    private Boolean deviceEnrollment;
    @JsonProperty("strictHints")
    private Boolean strictHints;
    @JsonProperty("fido2Enrollment")
    private Boolean fido2Enrollment;
    @JsonProperty("hubEnrollment")
    private Boolean hubEnrollment;
    /**
     * The udid and uemOta values are checked with max 50 on their getters, tighter than the 250
     * used for orgId and forceAuthRequestedAuthInfo.
     */
    @JsonProperty("udid")
    private String deviceUdid;
    @JsonProperty("uemOta")
    private String uemOta;
    @JsonProperty("ws1Support")
    private Boolean isWs1SupportAuth;

    @Schema(description = "User domain hint, passed in if the domain of user trying to login in known")
    public String getLegacyUsernameHint() {
        return legacyUsernameHint;
    }

    @Schema(description = "Email hint, passed in if email is used as identifier and if the user trying to login is"
        + " known. If email hint present, username hint will be ignored")
    public String getLegacyEmailHint() {
        return legacyEmailHint;
    }

    @Schema(description = "login context UUID referencing ongoing login session")
    public UUID getContextUuid() {
        return contextUuid;
    }

    @Schema(description = "Redirect destination or relay state uuid referencing cached authentication information")
    @RelayStateConstraint
    public String getRelayState() {
        return relayState;
    }

    @Schema(description = "Whether to clear user domain selection & auth methods from request and cookie")
    public Boolean getClearUserDomainSelection() {
        // Optional.ofNullable(...).orElse(false) turns an absent JSON key into false, so callers
        // can unbox the result without a null check; a request without "clearuserstore" yields
        // false.
        return Optional.ofNullable(isClearUserDomainSelection).orElse(false);
    }

    @Schema(description = "If vIDM is not enabled (workspace is in MDM_ONLY mode), request with skipOptionalVidmCheck=true "
        + "will allow admin login through vIDM")
    public Boolean getSkipOptionalVidmCheck() {
        return Optional.ofNullable(skipOptionalVidmCheck).orElse(false);
    }

    @Schema(description = "Auth info requested for re-authenticate")
    @SafeSingleLineTextConstraint(max = 250, message = "invalid.login.param")
    public String getForceAuthRequestedAuthInfo() {
        return this.forceAuthRequestedAuthInfo;
    }

    @Schema(description = "Use TokenAuth auth type with specified token")
    public String getToken() {
        return this.token;
    }

    @Schema(description = "Use VCS auth auth type when vcsauth=true")
    public Boolean getVcsAuth() {
        return Optional.ofNullable(isVcsAuth).orElse(false);
    }

    @Schema(description = "CSP org ID of the user")
    @SafeSingleLineTextConstraint(max = 250, message = "invalid.login.param")
    public String getOrgId() {
        return this.orgId;
    }

    @Schema(description = "Whether request is device enrollment")
    public Boolean getDeviceEnrollment() {
        return Optional.ofNullable(deviceEnrollment).orElse(false);
    }

    @Schema(description = "Whether user and domain hints should be enforced strictly when present and valid")
    public Boolean getStrictHints() {
        return Optional.ofNullable(strictHints).orElse(false);
    }

    @Schema(description = "Whether request is for FIDO enrollment")
    public Boolean getFido2Enrollment() {
        return Optional.ofNullable(fido2Enrollment).orElse(false);
    }

    @Schema(description = "Whether request is for HUB MFA enrollment")
    public Boolean getHubEnrollment() {
        return Optional.ofNullable(hubEnrollment).orElse(false);
    }

    @Schema(description = "udid of the device")
    @SafeSingleLineTextConstraint(max = 50, message = "invalid.login.param")
    public String getDeviceUdid() {
        return this.deviceUdid;
    }

    @Schema(description = "UEM OTA for token Auth")
    @SafeSingleLineTextConstraint(max = 50, message = "invalid.login.param")
    public String getUemOta() {
        return this.uemOta;
    }

    @Schema(description = "User domain hint")
    public String getDomainHint() {
        return domainHint;
    }

    /**
     * Unlike most Boolean getters here, this returns the stored value unchanged, so an absent
     * "forceNewAuthentication" key yields null and unboxing it into a boolean throws
     * NullPointerException.
     */
    @Schema(description = "Whether to force re-authenticate")
    public Boolean getForceNewAuthentication() {
        return forceNewAuthentication;
    }

    @Schema(description = "Request destination, only certain destinations are allowed", example = "/SAAS/API/1.0/GET/apps/launch/679bd54c-a0aa-4eba-8862-351ea3b65942")
    @Size(max = 2000, message = "invalid.login.param")
    public String getDestination() {
        return destination;
    }

    @Schema(description = "Resource UUID")
    public UUID getResourceUuid() {
        return resourceUuid;
    }

    @Schema(description = "Whether request is part of Windows 10 enrollment flow")
    public Boolean getWindows10Enrollment() {
        return Optional.ofNullable(isWindows10Enrollment).orElse(false);
    }

    @Schema(description = "Indicates to redirect to destination if login fails")
    public Boolean getReturnFailureResponse() {
        return Optional.ofNullable(returnFailureResponse).orElse(false);
    }

    @Schema(description = "Hint to identify user. The user identifier type is configured by admin")
    @UserIdentifierConstraint(max = 250, message = "invalid.login.param")
    public String getLoginPrompt() {
        return loginPrompt;
    }

    @Schema(description = "Whether ws1-support-idp should be used")
    public Boolean getWs1SupportAuth() {
        // Returns the raw field like getForceNewAuthentication, so the result is null when its key
        // is absent from the request.
        return isWs1SupportAuth;
    }

    /**
     * Each with method assigns one field and returns this, so chaining builds a single instance;
     * passing null clears the field, and for the defaulted Boolean getters that makes them return
     * false again.
     */
    public LoginRequestMedia withUemOta(String uemOta) {
        this.uemOta = uemOta;
        return this;
    }

    /**
     * Sets the same field as withIsWindows10Enrollment, so either method can be used and the later
     * call wins.
     */
    public LoginRequestMedia withWindows10Enrollment(Boolean windows10Enrollment) {
        isWindows10Enrollment = windows10Enrollment;
        return this;
    }

    public LoginRequestMedia withClearUserDomainSelection(Boolean clearUserDomainSelection) {
        isClearUserDomainSelection = clearUserDomainSelection;
        return this;
    }

    public LoginRequestMedia withRelayState(String relayState) {
        this.relayState = relayState;
        return this;
    }

    public LoginRequestMedia withContextUuid(UUID contextUuid) {
        this.contextUuid = contextUuid;
        return this;
    }

    public LoginRequestMedia withLegacyEmailHint(String legacyEmailHint) {
        this.legacyEmailHint = legacyEmailHint;
        return this;
    }

    public LoginRequestMedia withForceAuthRequestedAuthInfo(String forceAuthRequestedAuthInfo) {
        this.forceAuthRequestedAuthInfo = forceAuthRequestedAuthInfo;
        return this;
    }

    public LoginRequestMedia withToken(String token) {
        this.token = token;
        return this;
    }

    public LoginRequestMedia withVcsAuth(Boolean vcsAuth) {
        isVcsAuth = vcsAuth;
        return this;
    }

    public LoginRequestMedia withOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public LoginRequestMedia withDeviceEnrollment(Boolean deviceEnrollment) {
        this.deviceEnrollment = deviceEnrollment;
        return this;
    }

    public LoginRequestMedia withStrictHints(Boolean strictHints) {
        this.strictHints = strictHints;
        return this;
    }

    public LoginRequestMedia withFido2Enrollment(Boolean fido2Enrollment) {
        this.fido2Enrollment = fido2Enrollment;
        return this;
    }

    public LoginRequestMedia withHubEnrollment(Boolean hubEnrollment) {
        this.hubEnrollment = hubEnrollment;
        return this;
    }

    public LoginRequestMedia withDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
        return this;
    }

    public LoginRequestMedia withLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
        return this;
    }

    public LoginRequestMedia withDomainHint(final String domainHint) {
        this.domainHint = domainHint;
        return this;
    }

    public LoginRequestMedia withForceNewAuthentication(final Boolean forceNewAuthentication) {
        this.forceNewAuthentication = forceNewAuthentication;
        return this;
    }

    public LoginRequestMedia withDestination(final String destination) {
        this.destination = destination;
        return this;
    }

    public LoginRequestMedia withResourceUuid(final UUID resourceUuid) {
        this.resourceUuid = resourceUuid;
        return this;
    }

    public LoginRequestMedia withIsWindows10Enrollment(final Boolean isWindows10Enrollment) {
        this.isWindows10Enrollment = isWindows10Enrollment;
        return this;
    }

    public LoginRequestMedia withReturnFailureResponse(final Boolean returnFailureResponse) {
        this.returnFailureResponse = returnFailureResponse;
        return this;
    }

    public LoginRequestMedia withSkipOptionalVidmCheck(Boolean skipOptionalVidmCheck) {
        this.skipOptionalVidmCheck = skipOptionalVidmCheck;
        return this;
    }

    public LoginRequestMedia withLegacyUsernameHint(String legacyUsernameHint) {
        this.legacyUsernameHint = legacyUsernameHint;
        return this;
    }

    public LoginRequestMedia withWs1SupportAuth(Boolean ws1SupportAuth) {
        isWs1SupportAuth = ws1SupportAuth;
        return this;
    }

    /**
     * Delegates to AbstractMediaType; none of the login parameters declared here are compared or
     * hashed by this class's own code.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
