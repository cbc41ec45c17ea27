/*
 * Checks the PKCE parameters of an authorization request against the org-wide PKCE flag and the
 * client's settings. The constructor captures the request, the client and the flag, and
 * validateAuthorizePKCEQueryParameters then takes one of three paths. With PKCE on and enforced
 * for the client, challenge and method are both required and the challenge must meet a minimum
 * length. With PKCE on but not enforced, both or neither must be sent. With PKCE off, public
 * clients are rejected, and otherwise both parameters are cleared on the request. Failures are
 * logged and thrown as InvalidRequestException.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import jakarta.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCEQueryParameterValidator {

    private static final Logger log = LoggerFactory.getLogger(PKCEQueryParameterValidator.class);

    private AuthorizeRequest authorizeRequest;

    private OAuth2Client oAuth2Client;

    private boolean orgPKCEEnabled;

    /**
     * The lower bound checked by validateMinimumCharacterRequirement.
     */
    public static final int MIN_LENGTH_CODE_CHALLENGE = 43;

    public PKCEQueryParameterValidator(final AuthorizeRequest authorizeRequest,
                                       final OAuth2Client oAuth2Client,
                                       @Nonnull final Boolean orgPKCEEnabled) {
        // Unboxing the flag means a null argument throws NullPointerException here.
        this.orgPKCEEnabled = orgPKCEEnabled;
        this.authorizeRequest = authorizeRequest;
        this.oAuth2Client = oAuth2Client;
    }

    /**
     * Entry interface of class to validate PKCE related request parameters of authorize request.
     * Authorize request validity depends on a) whether this is public client b) oAuth2Client level PKCE enforcement
     * c) org level PKCE enablement
     * Each possible scenario is evaluated below to return necessary exceptions or sanitize parameters of
     * authorize request
     */
    public void validateAuthorizePKCEQueryParameters() {
        // Client-level enforcement takes effect only while the org flag is on.
        if (orgPKCEEnabled && oAuth2Client.isPkceEnforced()) {
            if (StringUtils.isBlank(authorizeRequest.getCodeChallenge())) {
                log.warn("code_challenge cannot be empty as PKCE is enforced for this oauth2client");
                throw InvalidRequestException.forAbsentCodeChallenge();
            }

            if (StringUtils.isBlank(authorizeRequest.getCodeChallengeMethod())) {
                log.warn("code_challenge_method cannot be empty as PKCE is enforced for this oauth2client");
                throw InvalidRequestException.forAbsentCodeChallengeMethod();
            }

            // Runs after both presence checks, so the challenge is non-blank when its length is
            // tested.
            validateMinimumCharacterRequirement();
        } else if (orgPKCEEnabled && !oAuth2Client.isPkceEnforced()) {
            // The client may opt in; the request is checked only for consistency.
            handleDynamicPKCEInitiationByClient();
        } else {
            // Reaching this branch means the org flag is off, so public clients are refused
            // outright.
            if (!orgPKCEEnabled && oAuth2Client.isPublicClient()) {
                log.warn("if a public client exists, then do not allow it to get authorization code "
                        + "if the flag is turned off");
                throw InvalidRequestException.forPublicClientWithPkceFeatureDisabled();
            }

            if (!orgPKCEEnabled) {
                // Other clients proceed with the PKCE parameters removed from the shared request
                // object, so later steps see none.
                authorizeRequest.setCodeChallenge(null);
                authorizeRequest.setCodeChallengeMethod(null);
            }
        }
    }

    private void validateMinimumCharacterRequirement() {
        String codeChallenge = authorizeRequest.getCodeChallenge();
        // A blank challenge passes this check; a 42-character challenge fails and a 43-character
        // one passes.
        if (StringUtils.isNotBlank(codeChallenge) && codeChallenge.length() < MIN_LENGTH_CODE_CHALLENGE) {
            log.warn("Authorize request : code_challenge should be between 43-128 characters in length");
            throw InvalidRequestException.forInvalidCodeChallengeLength();
        }
    }

    private void handleDynamicPKCEInitiationByClient() {
        // The length check runs first, so a short challenge fails before the pairing checks.
        validateMinimumCharacterRequirement();
        String codeChallenge = authorizeRequest.getCodeChallenge();
        String codeChallengeMethod = authorizeRequest.getCodeChallengeMethod();
        // Challenge and method must be sent together or not at all; a request with neither passes
        // as a plain request.
        if (StringUtils.isNotBlank(codeChallenge) &&
                StringUtils.isBlank(codeChallengeMethod)) {
            log.warn("code_challenge_method cannot be empty if code_challenge is sent");
            throw InvalidRequestException.forAbsentCodeChallengeMethod();
        }
        if (StringUtils.isBlank(codeChallenge) &&
                StringUtils.isNotBlank(codeChallengeMethod)) {
            log.warn("code_challenge cannot be empty if code_challenge_method is sent");
            throw InvalidRequestException.forAbsentCodeChallenge();
        }

    }
}
