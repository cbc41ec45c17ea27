/*
 * Carries the inputs of one ruleset resolution: request IP and user agent, the user, token and
 * resource, auth contexts that succeeded or failed, force auth and step-up flags, device and
 * enrollment details, the auth type choice, and rules already excluded together with their
 * results. Construction fixes the IP, the user agent and the app catalog flag. Everything else
 * starts empty or false and is set through with* methods, which change this instance and return it
 * for chaining. Getters return the stored fields directly, so callers share the same collections.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.token.TokenContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class RulesetResolveRequest {

    private final String requestIp;
    private final String userAgent;
    private final boolean isAppCatalogPolicyResolution;
    /**
     * Optional fields start as Optional.empty() rather than null, so their getters return null
     * only if a caller passes null to the matching with* method.
     */
    private Optional<UUID> resourceUuid = Optional.empty();
    private Optional<UserContext> userContext = Optional.empty();
    private Optional<TokenContext> tokenContext = Optional.empty();
    private boolean isForceAuth;
    private Optional<String> forceAuthRequestContext = Optional.empty();
    /**
     * The defaults are immutable empty lists; callers supply their own list to get contents.
     */
    private List<SuccessAuthContext> successfulAuthContextList = Collections.emptyList();
    private List<FailedAuthContext> failedAuthContextList = Collections.emptyList();
    private boolean isWindows10Enrollment;
    private boolean isLocalAdminLogin;
    private boolean isStepUpEvaluationOnly;
    /**
     * A mutable default, so withRequestParameterKey can add keys without a set being supplied
     * first.
     */
    private Set<String> requestParameterKeys = new HashSet<>();
    private Optional<DeviceType> deviceType = Optional.empty();
    private Map<String, String> requestParameters = new HashMap<>();
    private String enrollmentStatus;
    private Optional<UUID> authTypeChoice = Optional.empty();
    private List<RuleTO> excludedRules = new ArrayList<>();
    /**
     * Kept in step with excludedRules: withExcludedRule appends to both, so index i in each list
     * belongs to the same exclusion.
     */
    private List<RulesetResolutionResult> previousRulesetResolutionResults = new ArrayList<>();

    public RulesetResolveRequest(String requestIp, String userAgent) {
        this(requestIp, userAgent, false);
    }

    /**
     * App catalog resolution turns on step-up-only evaluation here. withStepUpEvaluationOnly
     * overwrites the flag, so a later call with false turns it off again.
     */
    public RulesetResolveRequest(String requestIp, String userAgent, boolean isAppCatalogPolicyResolution) {
        this.requestIp = requestIp;
        this.userAgent = userAgent;
        this.isAppCatalogPolicyResolution = isAppCatalogPolicyResolution;
        // App catalog policy resolution only does step up evaluation
        if (isAppCatalogPolicyResolution) {
            this.isStepUpEvaluationOnly = true;
        }
    }

    public String getRequestIp() {
        return requestIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    public Optional<UUID> getResourceUuid() {
        return resourceUuid;
    }

    public Optional<UserContext> getUserContext() {
        return userContext;
    }

    public boolean isForceAuth() {
        return isForceAuth;
    }

    public Optional<String> getForceAuthRequestContext() {
        return forceAuthRequestContext;
    }

    public List<SuccessAuthContext> getSuccessfulAuthContextList() {
        return successfulAuthContextList;
    }

    public List<FailedAuthContext> getFailedAuthContextList() {
        return failedAuthContextList;
    }

    public Optional<TokenContext> getTokenContext() {
        return tokenContext;
    }

    public boolean isWindows10Enrollment() {
        return isWindows10Enrollment;
    }

    public boolean isLocalAdminLogin() {
        return isLocalAdminLogin;
    }

    public boolean isStepUpEvaluationOnly() {
        return isStepUpEvaluationOnly;
    }
    public Set<String> getRequestParameterKeys() {
        return requestParameterKeys;
    }
    public Optional<DeviceType> getDeviceType() {
        return deviceType;
    }
    public Optional<UUID> getAuthTypeChoice() {
        return authTypeChoice;
    }
    public String getEnrollmentStatus() {
        return enrollmentStatus;
    }
    public List<RuleTO> getExcludedRules() {
        return excludedRules;
    }
    /**
     * Returns the result recorded by the most recent withExcludedRule call, or null when none has
     * been recorded.
     */
    public RulesetResolutionResult getLastRulesetResolutionResult() {
        return previousRulesetResolutionResults.isEmpty() ?
                null :
                previousRulesetResolutionResults.get(previousRulesetResolutionResults.size() - 1);
    }

    public boolean isAppCatalogPolicyResolution() {
        return isAppCatalogPolicyResolution;
    }

    /**
     * Replaces the map reference; entries are not copied.
     */
    public RulesetResolveRequest withRequestParameters(Map<String, String> requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

    public RulesetResolveRequest withResourceUuid(final Optional<UUID> resourceUuid) {
        this.resourceUuid = resourceUuid;
        return this;
    }

    public RulesetResolveRequest withUserContext(final Optional<UserContext> userContext) {
        this.userContext = userContext;
        return this;
    }

    /**
     * When this flag is set, RuleAdviceEvaluator also ignores token auth contexts while merging
     * auth times.
     */
    public RulesetResolveRequest withIsForceAuth(final boolean isForceAuth) {
        this.isForceAuth = isForceAuth;
        return this;
    }

    public RulesetResolveRequest withForceAuthRequestContext(final Optional<String> forceAuthRequestContext) {
        this.forceAuthRequestContext = forceAuthRequestContext;
        return this;
    }

    public RulesetResolveRequest withSuccessfulAuthContextList(final List<SuccessAuthContext> successAuthContexts) {
        this.successfulAuthContextList = successAuthContexts;
        return this;
    }

    public RulesetResolveRequest withFailedAuthContextList(final List<FailedAuthContext> failedAuthContexts) {
        this.failedAuthContextList = failedAuthContexts;
        return this;
    }

    public RulesetResolveRequest withTokenContext(final Optional<TokenContext> tokenContext) {
        this.tokenContext = tokenContext;
        return this;
    }

    public RulesetResolveRequest withIsWindows10Enrollment(final boolean isWindows10Enrollment) {
        this.isWindows10Enrollment = isWindows10Enrollment;
        return this;
    }

    public RulesetResolveRequest withIsLocalAdminLogin(final boolean isLocalAdminLogin) {
        this.isLocalAdminLogin = isLocalAdminLogin;
        return this;
    }

    public RulesetResolveRequest withStepUpEvaluationOnly(final boolean stepUpEvaluationOnly) {
        this.isStepUpEvaluationOnly = stepUpEvaluationOnly;
        return this;
    }

    /**
     * Replaces the set. Later withRequestParameterKey calls add into the set passed here, so it
     * must accept additions.
     */
    public RulesetResolveRequest withRequestParameterKeys(final Set<String> requestParameterKeys) {
        this.requestParameterKeys = requestParameterKeys;
        return this;
    }

    /**
     * Adds into whichever set is currently held, including one supplied through
     * withRequestParameterKeys.
     */
    public RulesetResolveRequest withRequestParameterKey(final String requestParameterKey) {
        this.requestParameterKeys.add(requestParameterKey);
        return this;
    }

    public RulesetResolveRequest withDeviceType(final Optional<DeviceType> deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public RulesetResolveRequest withEnrollmentStatus(final String enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
        return this;
    }

    public RulesetResolveRequest withAuthTypeChoice(final Optional<UUID> authChoice) {
        this.authTypeChoice = authChoice;
        return this;
    }

    /**
     * Appends to excludedRules and previousRulesetResolutionResults together. Both lists grow with
     * each call, and nothing in this class clears them.
     */
    public RulesetResolveRequest withExcludedRule(
        final RuleTO rule,
        final RulesetResolutionResult result) {
        this.excludedRules.add(rule);
        this.previousRulesetResolutionResults.add(result);
        return this;
    }
}
