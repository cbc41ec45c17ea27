/*
 * Builds the login page URL that an authorize request is sent to when the user must sign in. Acr
 * values, force-auth, the login hint or username and domain, the resource id and failure handling
 * become login query parameters. Last comes a dest parameter holding the current authorize URL,
 * rebuilt from an allow-list of its query parameters.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.common.vertx.helpers.VidmUriBuilder;

import io.vertx.core.MultiMap;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Nonnull
public class LoginUrlBuilder {
    private static final Logger log = LoggerFactory.getLogger(LoginUrlBuilder.class);
    private static final String USERNAME = "u";
    private static final String DOMAIN = "domain";
    private static final String USER_INPUT = "userInput";
    private static final String DEST = "dest";
    private static final String FORCE_NEW_AUTHENTICATION = "forceNewAuthentication";
    private static final String RESOURCE_UUID_PARAM = "resourceUuid";
    private static final String FORCEAUTH_REQUESTED_AUTHCONTEXT = "forceAuthRequestedAuthnContext";
    private static final String RETURN_FAILURE_RESPONSE = "returnFailureResponse";
    private static final String TEST_LOGIN_TOKEN = "tempLoginToken";

    /**
     * Only these query parameters survive into the dest URL; any other parameter is dropped and
     * logged.
     */
    private static final List<String> PARAMS_TO_POPULATE = Arrays.asList(
            "redirect_uri",
            "client_id",
            "response_type",
            "state",
            "scope",
            "nonce",
            "max_age",
            "acr_values",
            "failureContextId",
            "code_challenge",
            "code_challenge_method",
            TEST_LOGIN_TOKEN
    );

    private final AccessControlUriHelper uriHelper;
    /**
     * When true, a login hint containing @ is split into username and domain parameters.
     */
    private boolean userNameDomainIncluded;

    public LoginUrlBuilder(AccessControlUriHelper uriHelper,
                           boolean userNameDomainIncluded) {
        this.uriHelper = uriHelper;
        this.userNameDomainIncluded = userNameDomainIncluded;
    }

    public String getLoginUrlWithDestinationUrl(RoutingContext routingContext, AuthorizeRequest authorizeRequest, Boolean forceAuth) {
        VidmUriBuilder loginUriBuilder = uriHelper.aLoginUriBuilder(routingContext);

        List<String> acrValues = OAuth2Util.parseSpaceSeparatedString(authorizeRequest.getAcrValues());
        // Only the first acr value is forwarded. Its presence forces new authentication even when
        // forceAuth is false or null.
        if (!acrValues.isEmpty()) {
            loginUriBuilder.withQueryParam(FORCE_NEW_AUTHENTICATION, Boolean.TRUE);
            loginUriBuilder.withQueryParam(FORCEAUTH_REQUESTED_AUTHCONTEXT, acrValues.get(0));
        } else if (Boolean.TRUE.equals(forceAuth)) {
            loginUriBuilder.withQueryParam(FORCE_NEW_AUTHENTICATION, Boolean.TRUE);
        }

        String loginHint = authorizeRequest.getLoginHint();
        // The split uses the last @, e.g. a@b@c gives u=a@b and domain=c. Without splitting, the
        // whole hint goes out twice, as userInput and loginprompt. In both cases username and
        // domain from the request are ignored.
        if (StringUtils.isNotBlank(loginHint) && loginHint.contains("@") && userNameDomainIncluded) {
            loginUriBuilder.withQueryParam(USERNAME, StringUtils.substringBeforeLast(loginHint, "@"));
            loginUriBuilder.withQueryParam(DOMAIN, StringUtils.substringAfterLast(loginHint, "@"));
        } else if (StringUtils.isNotBlank(loginHint)) {
            loginUriBuilder.withQueryParam(USER_INPUT, loginHint);
            loginUriBuilder.withQueryParam("loginprompt", loginHint);
        } else {
            // An explicit username and domain are used only when no login hint was given, and each
            // is added on its own when non-blank.
            String usernameParam = authorizeRequest.getUsername();
            if (StringUtils.isNotBlank(usernameParam)) {
                loginUriBuilder.withQueryParam(USERNAME, usernameParam);
            }

            String domainParam = authorizeRequest.getDomain();
            if (StringUtils.isNotBlank(domainParam)) {
                loginUriBuilder.withQueryParam(DOMAIN, domainParam);
            }
        }

        if (authorizeRequest.getResourceUuid() != null) {
            loginUriBuilder.withQueryParam(RESOURCE_UUID_PARAM, authorizeRequest.getResourceUuid());
        }

        if (authorizeRequest.isReturnFailureResponseOnAccessDenied()) {
            loginUriBuilder.withQueryParam(RETURN_FAILURE_RESPONSE, Boolean.TRUE);
        }

        loginUriBuilder.withQueryParam(DEST, buildAuthorizeUrl(routingContext));

        // The test login token is passed on the login URL here and also inside dest, since it is
        // in the allow-list.
        if (Strings.isNotEmpty(routingContext.request().getParam(TEST_LOGIN_TOKEN))) {
            loginUriBuilder.withQueryParam(TEST_LOGIN_TOKEN, routingContext.request().getParam(TEST_LOGIN_TOKEN));
        }

        return loginUriBuilder.build().toString();
    }

    private String buildAuthorizeUrl(RoutingContext routingContext) {
        // Uses the normalized path, so dest points at the same endpoint that received this
        // request.
        final VidmUriBuilder authorizeUrlBuilder = uriHelper.aVidmUriBuilder(routingContext)
                .withPath(routingContext.normalizedPath());
        addRequiredParams(authorizeUrlBuilder, routingContext.queryParams());
        return authorizeUrlBuilder.build().toString();
    }

    private void addRequiredParams(VidmUriBuilder uriBuilder, MultiMap params) {
        // Dropped parameters are logged at warn level together with their values.
        for (Map.Entry<String, String> entry : params) {

            if (PARAMS_TO_POPULATE.contains(entry.getKey())) {
                uriBuilder.withQueryParam(entry.getKey(), entry.getValue());
            } else {
                log.warn("Param not adding in uri key : {}, value : {}", entry.getKey(), entry.getValue());
            }
        }
    }
}
