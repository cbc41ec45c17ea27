/*
 * Result of one login step, carried in three Optional slots: an authentication request to perform
 * next, a successful login result, or a list of authentication choices to offer. Each static
 * factory starts from the private constructor with all three slots empty and fills exactly one, so
 * callers tell the outcome apart by which getter is present. The with* setters can still replace
 * any slot afterwards and return the same instance.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.ruleset.AuthChoiceTO;

import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class LoginResponse {

    /**
     * Each slot starts empty rather than null, so getters return null only if a with* method was
     * given null.
     */
    private Optional<AuthenticationRequest> authenticationRequest = Optional.empty();

    private Optional<LoginSuccessResult> loginSuccessResult = Optional.empty();

    private Optional<List<AuthChoiceTO>> authChoices = Optional.empty();

    private LoginResponse() {
    }

    /**
     * Optional.of throws NullPointerException on a null argument, so each factory needs a non-null
     * value.
     */
    public static LoginResponse newAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        return new LoginResponse().withAuthenticationRequest(Optional.of(authenticationRequest));
    }

    public static LoginResponse newLoginSuccessResult(LoginSuccessResult successResult) {
        return new LoginResponse().withLoginSuccessResult(Optional.of(successResult));
    }

    public static LoginResponse newAuthChoiceInfo(List<AuthChoiceTO> authChoices) {
        return new LoginResponse().withAuthChoices(Optional.of(authChoices));
    }

    public Optional<AuthenticationRequest> getAuthenticationRequest() {
        return authenticationRequest;
    }

    public Optional<LoginSuccessResult> getLoginSuccessResult() {
        return loginSuccessResult;
    }

    public Optional<List<AuthChoiceTO>> getAuthChoices() {
        return authChoices;
    }

    public LoginResponse withAuthenticationRequest(Optional<AuthenticationRequest> authenticationRequest) {
        this.authenticationRequest = authenticationRequest;
        return this;
    }

    public LoginResponse withLoginSuccessResult(Optional<LoginSuccessResult> loginSuccessResult) {
        this.loginSuccessResult = loginSuccessResult;
        return this;
    }

    public LoginResponse withAuthChoices(Optional<List<AuthChoiceTO>> authChoices) {
        this.authChoices = authChoices;
        return this;
    }
}
