/*
 * Mutable model of an authorization request: tenant, client, response types, scopes, redirect URI,
 * encoded state and nonce, prompt, login hint, max age, user name and domain, ACR values, PKCE
 * code challenge, a grant flag, device registration and a failure context id. Fields are written
 * either through chaining with methods that return this or through void setters, and both kinds
 * assign the same fields. Flow type, the failure-response flag and the resource UUID live in a
 * private ClientInfo object, which the request reads and writes through delegating methods hidden
 * from JSON.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.audit.annotations.OrganizationId;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AuthorizeRequest {

    private String tenantId;
    private String clientId;
    /**
     * Both lists start as empty ArrayLists, but the constructor, withers and setters store the
     * caller's list reference itself. Later changes to that list therefore show here, and null can
     * be stored.
     */
    private List<String> responseType = new ArrayList<>();
    private List<String> scope = new ArrayList<>();
    private String redirectUri;
    private String encodedState;
    private String prompt;
    private String encodedNonce;
    private String username;
    private String domain;
    private String loginHint;
    /**
     * Defaults to 0 rather than null; because it is a Long, an explicit null can still be set.
     */
    private Long maxAge = 0L;
    private TenantUriNormalizer tenantUriNormalizer;
    /**
     * Starts false; setGranted and withIsGranted both write it, and both accept null.
     */
    private Boolean isGranted = false;
    /**
     * One ClientInfo is created per request here; replacing it with null through setClientInfo
     * makes every delegating getter and wither throw NullPointerException.
     */
    private ClientInfo clientInfo = new ClientInfo();
    private String acrValues;
    private UUID failureContextId;
    /**
     * Primitive, so it defaults to false and cannot be null, unlike the boxed isGranted.
     */
    private boolean isDeviceRegistration = false;
    private String codeChallenge;
    private String codeChallengeMethod;

    public AuthorizeRequest() {
    }

    public AuthorizeRequest(String tenantId,
                            String clientId,
                            List<String> responseType,
                            String redirectUri) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
    }

    @OrganizationId
    @Nonnull
    public String getTenantId() {
        return tenantId;
    }

    @Nonnull
    public String getClientId() {
        return clientId;
    }

    @Nonnull
    public List<String> getResponseType() {
        return responseType;
    }

    @Nonnull
    public String getRedirectUri() {
        return redirectUri;
    }

    public List<String> getScope() {
        return scope;
    }

    public String getEncodedState() {
        return encodedState;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getEncodedNonce() {
        return encodedNonce;
    }

    public String getLoginHint() {
        return loginHint;
    }

    public String getUsername() { return username; }

    public String getDomain() { return domain; }

    public Long getMaxAge() {
        return maxAge;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public UUID getFailureContextId() {
        return failureContextId;
    }

    @JsonIgnore
    public boolean isReturnFailureResponseOnAccessDenied() {
        return clientInfo.isReturnFailureResponseOnAccessDenied();
    }

    @JsonIgnore
    public OAuth2FlowType getFlowType() {
        return clientInfo.getFlowType();
    }

    @Nullable
    @JsonIgnore
    public UUID getResourceUuid() {
        return clientInfo.getResourceUuid();
    }

    @JsonIgnore
    public TenantUriNormalizer getTenantUriNormalizer() {
        return tenantUriNormalizer;
    }

    /**
     * Returns the boxed value as stored, so it is null if null was set, and unboxing it in a
     * condition would then throw.
     */
    public Boolean isGranted() { return isGranted; }

    public String getAcrValues() { return this.acrValues;   }

    @Nullable
    public String getCodeChallenge() {
        return this.codeChallenge;
    }

    @Nullable
    public String getCodeChallengeMethod() {
        return this.codeChallengeMethod;
    }

    public void setGranted(Boolean granted) {
        isGranted = granted;
    }

    public AuthorizeRequest withScope(List<String> scope) {
        this.scope = scope;
        return this;
    }

    public AuthorizeRequest withEncodedState(String encodedState) {
        this.encodedState = encodedState;
        return this;
    }

    public AuthorizeRequest withPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public AuthorizeRequest withEncodedNonce(String encodedNonce) {
        this.encodedNonce = encodedNonce;
        return this;
    }

    public AuthorizeRequest withLoginHint(String loginHint) {
        this.loginHint = loginHint;
        return this;
    }

    public AuthorizeRequest withMaxAge(Long maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    public AuthorizeRequest withResponseType(final List<String> responseType) {
        this.responseType = responseType;
        return this;
    }

    public AuthorizeRequest withFlowType(OAuth2FlowType oAuth2FlowType) {
        clientInfo.setFlowType(oAuth2FlowType);
        return this;
    }

    /**
     * The Boolean is unboxed into ClientInfo's primitive setter, so passing null throws
     * NullPointerException.
     */
    public AuthorizeRequest withReturnFailureResponse(Boolean returnFailureResponseOnAccessDenied) {
        clientInfo.setReturnFailureResponseOnAccessDenied(returnFailureResponseOnAccessDenied);
        return this;
    }

    public AuthorizeRequest withResourceUuid(UUID resourceUuid) {
        clientInfo.setResourceUuid(resourceUuid);
        return this;
    }

    /**
     * Writes the same field as setRedirectUri; the different capitalisation of URI is only in the
     * method name.
     */
    public AuthorizeRequest withRedirectURI(final String redirectURI) {
        this.redirectUri = redirectURI;
        return this;
    }

    public AuthorizeRequest withUsername(final String username) {
        this.username = username;
        return this;
    }

    public AuthorizeRequest withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public AuthorizeRequest withTenantUriNormalizer(final TenantUriNormalizer tenantUriNormalizer) {
        this.tenantUriNormalizer = tenantUriNormalizer;
        return this;
    }

    public AuthorizeRequest withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public AuthorizeRequest withAcrValues(final String acrValues) {
        this.acrValues = acrValues;
        return this;
    }

    public AuthorizeRequest withIsGranted(final Boolean isGranted) {
        this.isGranted = isGranted;
        return this;
    }

    public AuthorizeRequest withFailureContextId(UUID failureContextId) {
        this.failureContextId = failureContextId;
        return this;
    }

    public AuthorizeRequest withDeviceRegistration(boolean isDeviceRegistration) {
        this.isDeviceRegistration = isDeviceRegistration;
        return this;
    }

    /**
     * The code challenge and its method are stored independently; nothing here checks that both
     * are set together or that the method value is recognised.
     */
    public AuthorizeRequest withCodeChallenge(final String codeChallenge) {
        this.codeChallenge = codeChallenge;
        return this;
    }

    public AuthorizeRequest withCodeChallengeMethod(final String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
        return this;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setResponseType(List<String> responseType) {
        this.responseType = responseType;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setEncodedState(String encodedState) {
        this.encodedState = encodedState;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setEncodedNonce(String encodedNonce) {
        this.encodedNonce = encodedNonce;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLoginHint(String loginHint) {
        this.loginHint = loginHint;
    }

    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setFailureContextId(UUID failureContextId) {
        this.failureContextId = failureContextId;
    }

    public void setAcrValues(String acrValues) {
        this.acrValues = acrValues;
    }

    public boolean isDeviceRegistration() {
        return isDeviceRegistration;
    }

    public void setDeviceRegistration(boolean deviceRegistration) {
        isDeviceRegistration = deviceRegistration;
    }

    public void setCodeChallenge(final String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    public void setCodeChallengeMethod(final String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
    }

    /**
     * Only tenant, client, response types, scopes, redirect URI and ACR values appear. State,
     * nonce, login hint, user name, domain, code challenge and the ClientInfo values are left out
     * of the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AuthorizeRequest{");
        sb.append("tenantId='").append(tenantId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", responseType=").append(responseType);
        sb.append(", scope=").append(scope);
        sb.append(", redirectUri='").append(redirectUri).append('\'');
        sb.append(", acr_values='").append(acrValues).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Non-static inner class, so each instance belongs to its enclosing request. Because it is
     * private, outside code reaches its values through the request's delegating methods, though
     * getClientInfo and setClientInfo still pass the object itself.
     */
    private class ClientInfo {

        public ClientInfo() {
        }

        /**
         * The defaults give the AUTHORIZATION flow type, no failure response on access denied, and
         * no resource UUID until the withers change them.
         */
        private OAuth2FlowType flowType = OAuth2FlowType.AUTHORIZATION;
        private boolean returnFailureResponseOnAccessDenied = false;
        private UUID resourceUuid;

        public OAuth2FlowType getFlowType() {
            return flowType;
        }

        public boolean isReturnFailureResponseOnAccessDenied() {
            return returnFailureResponseOnAccessDenied;
        }

        public UUID getResourceUuid() {
            return resourceUuid;
        }

        public void setReturnFailureResponseOnAccessDenied(boolean returnFailureResponseOnAccessDenied) {
            this.returnFailureResponseOnAccessDenied = returnFailureResponseOnAccessDenied;
        }

        public void setFlowType(OAuth2FlowType flowType) {
            this.flowType = flowType;
        }

        public void setResourceUuid(UUID resourceUuid) {
            this.resourceUuid = resourceUuid;
        }
    }
}
