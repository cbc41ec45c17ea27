/*
 * Result of resolving an auth rule set: the action to take, an auth time, the auth contexts from
 * the token and an optional custom error. Instances come only from the two static factories, since
 * the constructor is private. A full response sets every field from its arguments, while the
 * auth-only one sets just the AUTH action, leaving authTime null, the context list empty and the
 * custom error empty.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.datastore.model.CustomError;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class AuthRulesetResolveResponse {

    private ResolutionAction resolutionAction;
    private LocalDateTime authTime;
    /**
     * Default empty list and empty Optional apply only to the auth-only factory; response()
     * overwrites both with whatever is passed, null included.
     */
    private List<AuthContext> tokenAuthContext = Collections.emptyList();
    private Optional<CustomError> customError = Optional.empty();

    private AuthRulesetResolveResponse() {
    }

    public static AuthRulesetResolveResponse response(final ResolutionAction resolutionAction,
                                                      final LocalDateTime authTime,
                                                      final List<AuthContext> tokenAuthContext,
                                                      final Optional<CustomError> customError) {
        AuthRulesetResolveResponse authRulesetResolveResponse = new AuthRulesetResolveResponse();
        authRulesetResolveResponse.resolutionAction = resolutionAction;
        authRulesetResolveResponse.authTime = authTime;
        authRulesetResolveResponse.tokenAuthContext = tokenAuthContext;
        authRulesetResolveResponse.customError = customError;
        return authRulesetResolveResponse;
    }

    /**
     * Used when authentication must happen and there is nothing from an existing token to report,
     * so getAuthTime returns null here.
     */
    public static AuthRulesetResolveResponse responseRequiringAuthAndNoTokenContext() {
        AuthRulesetResolveResponse authRulesetResolveResponse = new AuthRulesetResolveResponse();
        authRulesetResolveResponse.resolutionAction = ResolutionAction.AUTH;
        return authRulesetResolveResponse;
    }

    public ResolutionAction getResolutionAction() {
        return resolutionAction;
    }

    public LocalDateTime getAuthTime() {
        return authTime;
    }

    public List<AuthContext> getTokenAuthContext() {
        return tokenAuthContext;
    }

    public Optional<CustomError> getCustomError() {
        return customError;
    }
}
