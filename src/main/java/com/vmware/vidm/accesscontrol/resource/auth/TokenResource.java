/*
 * Exposes one POST endpoint under /acs/token that takes an OAuth 2.0 token request, binds each
 * input from the urlencoded form body, the query string and request headers, and checks each input
 * against its constraint annotation before any token work runs. Control passes straight into the
 * getAccessToken method of AccessTokenInternalOperations, together with the Vert.x routing
 * context, and the future that call returns goes back to the framework unchanged. The only shared
 * state is the operations reference, which is set once at construction. The class-level
 * annotations apply tracing, rate limiting, access and validation settings to the endpoint.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.auth.AuthConstants;
import com.vmware.vidm.accesscontrol.auth.GrantType;
import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.accesscontrol.enums.ActorTokenType;
import com.vmware.vidm.accesscontrol.enums.RequestedTokenType;
import com.vmware.vidm.accesscontrol.enums.SubjectTokenType;
import com.vmware.vidm.accesscontrol.metrics.ResponseTimeMonitored;
import com.vmware.vidm.accesscontrol.model.validator.RedirectUrl;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.Base64EncodedConstraint;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.JwtConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.service.operations.AccessTokenInternalOperations;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Profile("authz")
@Component
@Path("/acs/token")
@Tags({
    // Both tags apply to every operation in the class, so the generated OpenAPI docs list the
    // token endpoint under both the "Authentication" and "oauth2" groups.
    @Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
    @Tag(name = "oauth2", description = "Endpoints defined by OAuth 2.0. For more information, check the specification: https://www.rfc-editor.org/rfc/rfc6749.")
})
@Trace(useCase = "oauth2")
@RateLimited(useCase = "token")
@PermitAll
@Validated
public class TokenResource extends AbstractBaseResource {
    // All token logic lives in the operations object. This resource only binds and validates
    // request inputs.
    private final AccessTokenInternalOperations accessTokenInternalOperations;

    // The class has a single constructor, so Spring injects the AccessTokenInternalOperations bean
    // through it without needing an explicit autowiring annotation. Keep this as the only
    // constructor, or mark the intended one, if more are added.
    public TokenResource(AccessTokenInternalOperations accessTokenInternalOperations) {
        // The field is final and is assigned only here, so one instance can serve concurrent
        // requests. All per-request data reaches the operations layer as method arguments, not as
        // fields of this resource.
        this.accessTokenInternalOperations = accessTokenInternalOperations;
    }

    // Most OAuth parameters are accepted both from the urlencoded body and from the query string.
    // Both copies are forwarded separately, so the operations layer chooses between them. The
    // query-string copies are hidden from the generated API docs. Constraints with flag
    // "inputValidationFeatureFlag" are tied to that flag. The password, grant_type, redirect_uri,
    // assertion and code_verifier constraints carry no flag. Example: client_id allows up to 256
    // letters, digits, '-', '_', '.' and '@', so "app-1@tenant" passes and "app 1" fails on the
    // space. scope allows whitespace, so "openid profile" passes. refresh_token accepts only up to
    // 150 ASCII letters and digits. The vidm-skip-add-token header binds to a primitive boolean,
    // so it reads false when the header is absent. The return type is CompletableFuture<Void>, so
    // the HTTP response has to be written through routingContext rather than returned.
    @POST
    @SkipReadOnly
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        summary = "Obtain an OAuth 2.0 access token and optionally a refresh token",
        description = "This token endpoint complies with the OAuth 2.0 specification and must be used " +
            "by the client to obtain an access token with client authentication. " +
            "Note that the request payload must be in urlencoded form format (not JSON).",
        security = @SecurityRequirement(name = "basic_auth"),
        requestBody = @RequestBody(
            content =  @Content(
                mediaType = MediaType.APPLICATION_FORM_URLENCODED,
                schema = @Schema(implementation = TokenFormData.class)
            )
        )
    )
    @CsrfProtectionDisabled
    @ResponseTimeMonitored
    @ApiResponses({
        // The 400 body carries OAuth 2.0 'error' and 'error_description' fields.
        @ApiResponse(
            responseCode = "200",
            description = "Oauth 2.0 access token was successfully obtained.",
            content = @Content(
                mediaType = "application/json;charset=UTF-8",
                schema = @Schema(implementation = OAuth2TokenMedia.class))),
        @ApiResponse(
            responseCode = "400",
            description = "The error can be any of those: "
                        + "the provided grant type is not supported, "
                        + "the request is missing a required parameter, "
                        + "the provided authorization grant is invalid, "
                        + "the authenticated client is not authorized to use this authorization grant type. "
                        + "The error description will contain 'error' and 'error_description' fields. "
                        + "See the OAuth2.0 spec for further details.")
    })
    @SuppressWarnings("checkstyle:ParameterNumber")
    public CompletableFuture<Void> getAccessToken(
        @Parameter(hidden=true) final RoutingContext routingContext,
        @Parameter(hidden=true) @TenantId String tenantId,
        @FormParam("client_id")
        @AllowedCharConstraint(
            max = AuthConstants.CLIENT_ID_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9\\-_.@",
            message = "oauth2.client.invalid.id",
            flag = "inputValidationFeatureFlag"
        ) final String clientId,
        @Parameter(hidden=true) @QueryParam("client_id")
        @AllowedCharConstraint(
            max = AuthConstants.CLIENT_ID_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9\\-_.@",
            message = "oauth2.client.invalid.id",
            flag = "inputValidationFeatureFlag"
        ) final String clientIdQP,
        @FormParam("client_secret")
        @AllowedCharConstraint(
            allowLargeSize = true,
            max = AuthConstants.CLIENT_SECRET_MAX_LENGTH,
            allowedCharPattern = "\\x20-\\x7E",
            message = "client.secret.invalid",
            flag = "inputValidationFeatureFlag"
        ) String clientSecret,
        @Parameter(hidden=true) @QueryParam("client_secret")
        @AllowedCharConstraint(
            allowLargeSize = true,
            max = AuthConstants.CLIENT_SECRET_MAX_LENGTH,
            allowedCharPattern = "\\x20-\\x7E",
            message = "client.secret.invalid",
            flag = "inputValidationFeatureFlag"
        ) String clientSecretQP,
        @FormParam("scope")
        @AllowedCharConstraint(
            max = AuthConstants.SCOPE_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9\\-\":\\s_.+",
            message = "oauth2.invalid.scope",
            flag = "inputValidationFeatureFlag"
        ) final String scope,
        @Parameter(hidden=true) @QueryParam("scope")
        @AllowedCharConstraint(
            max = AuthConstants.SCOPE_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9\\-\":\\s_.+",
            message = "oauth2.invalid.scope",
            flag = "inputValidationFeatureFlag"
        ) final String scopeQP,
        @FormParam("redirect_uri")
        @Valid
        @Size(max = AuthConstants.REDIRECT_URI_MAX_LENGTH, message = "oauth2.client.invalid.redirect.url")
        @RedirectUrl(message = "oauth2.client.invalid.redirect.url")
        final String redirectUri,
        @Parameter(hidden=true) @QueryParam("redirect_uri")
        @Valid
        @Size(max = AuthConstants.REDIRECT_URI_MAX_LENGTH, message = "oauth2.client.invalid.redirect.url")
        @RedirectUrl(message = "oauth2.client.invalid.redirect.url")
        final String redirectUriQP,
        @FormParam("domain")
        @AllowedCharConstraint(
            max = AuthConstants.DOMAIN_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9+\\-_.@\\s",
            message = "domain.invalid",
            flag = "inputValidationFeatureFlag"
        )  final String domain,
        @Parameter(hidden=true) @QueryParam("domain")
        @AllowedCharConstraint(
            max = AuthConstants.DOMAIN_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9+\\-_.@\\s",
            message = "domain.invalid",
            flag = "inputValidationFeatureFlag"
        ) final String domainQP,
        @FormParam("username")
        @UserIdentifierConstraint(
            max = AuthConstants.USERNAME_MAX_LENGTH,
            message = "username.invalid",
            flag = "inputValidationFeatureFlag"
        ) final String username,
        @FormParam("password")
        @Size(
            max = AuthConstants.PASSWORD_MAX_LENGTH,
            message = "password.invalid.length"
        ) final String password,
        @FormParam("grant_type")
        @EnumConstraint(enumClass = GrantType.class, message = "oauth2.invalid.grant.type") final String grantType,
        @Parameter(hidden=true) @QueryParam("grant_type")
        @EnumConstraint(enumClass = GrantType.class, message = "oauth2.invalid.grant.type") final String grantTypeQP,
        @FormParam("code")
        @Base64EncodedConstraint(
            max = AuthConstants.CODE_MAX_LENGTH,
            message = "activation.code.invalid",
            flag = "inputValidationFeatureFlag"
        ) final String code,
        @Parameter(hidden=true) @QueryParam("code")
        @Base64EncodedConstraint(
            max = AuthConstants.CODE_MAX_LENGTH,
            message = "activation.code.invalid",
            flag = "inputValidationFeatureFlag"
        ) final String codeQP,
        @FormParam("refresh_token")
        @AllowedCharConstraint(
            max = AuthConstants.REFRESH_TOKEN_MAX_LENGTH,
            allowedCharPattern = "A-Za-z0-9",
            message = "invalid.refresh.token",
            flag = "inputValidationFeatureFlag"
        ) final String refreshToken, //refreshToken for body
        @Parameter(hidden=true) @QueryParam("refresh_token")
        @AllowedCharConstraint(
            max = AuthConstants.REFRESH_TOKEN_MAX_LENGTH,
            allowedCharPattern = "A-Za-z0-9",
            message = "invalid.refresh.token",
            flag = "inputValidationFeatureFlag"
        ) final String refreshTokenQP,
        @FormParam("assertion")
        @JwtConstraint(max = AuthConstants.ASSERTION_MAX_LENGTH, message = "assertion.invalid")
        final String assertion,
        @Parameter(hidden=true) @QueryParam("assertion")
        @JwtConstraint(max = AuthConstants.ASSERTION_MAX_LENGTH, message = "assertion.invalid")
        final String assertionQP,
        @FormParam("subject_token_type")
        @Valid
        @EnumConstraint(enumClass = SubjectTokenType.class, message = "invalid.subject.token.type") final String subjectTokenType,
        @Parameter(hidden=true) @QueryParam("subject_token_type")
        @Valid
        @EnumConstraint(enumClass = SubjectTokenType.class, message = "invalid.subject.token.type") final String subjectTokenTypeQP,
        @FormParam("subject_token")
        @Valid final String subjectToken,
        @Parameter(hidden=true) @QueryParam("subject_token")
        @Valid final String subjectTokenQP,
        @FormParam("actor_token_type")
        @Valid
        @EnumConstraint(enumClass = ActorTokenType.class, message = "invalid.actor.token.type") final String actorTokenType,
        @Parameter(hidden=true) @QueryParam("actor_token_type")
        @Valid
        @EnumConstraint(enumClass = ActorTokenType.class, message = "invalid.actor.token.type") final String actorTokenTypeQP,
        @FormParam("actor_token")
        @Valid final String actorToken,
        @Parameter(hidden=true) @QueryParam("actor_token")
        @Valid final String actorTokenQP,
        @FormParam("requested_token_type")
        @Valid
        @EnumConstraint(enumClass = RequestedTokenType.class, message = "invalid.requested.token.type") final String requestedTokenType,
        @Parameter(hidden=true) @QueryParam("requested_token_type")
        @Valid
        @EnumConstraint(enumClass = RequestedTokenType.class, message = "invalid.requested.token.type") final String requestedTokenTypeQP,
        @FormParam("audience")
        @Valid final String audience,
        @Parameter(hidden=true) @QueryParam("audience")
        @Valid final String audienceQP,
        @FormParam("code_verifier")
        @AllowedCharConstraint(
            max = AuthConstants.CODE_VERIFIER_MAX_LENGTH,
            allowedCharPattern = "a-zA-Z0-9\\-_.~",
            message = "code.verifier.invalid"
        ) final String codeVerifier,
        @FormParam("api_token") final String apiToken,
        @Parameter(hidden=true) @QueryParam("processed")
        @AllowedCharConstraint(
            max = 5,
            allowedCharPattern = "a-zA-Z",
            flag = "inputValidationFeatureFlag",
            message = "invalid.processed.flag"
        ) final String processed,
        @Parameter(description="Skip adding token to Token Service",hidden=true) @HeaderParam("vidm-skip-add-token") final boolean skipAddToken,
        @Parameter(description="Request ID used for generating authorization code.",hidden=true) @HeaderParam("vidm-request-id") final UUID requestId,
        @Parameter(hidden = true) @HeaderParam("Authorization")
        @AllowedCharConstraint(
            max = 4096,
            allowedCharPattern = "a-zA-Z0-9+-/=._\\s",
            flag = "inputValidationFeatureFlag",
            message = "invalid.auth.header",
            allowLargeSize = true
        ) final String authorizationHeader,
        @Parameter(hidden = true) @HeaderParam("user-agent") final String userAgent
    ) {
        // This argument order differs from the parameter order above. clientSecret comes before
        // clientIdQP, and actorToken/actorTokenQP come before actorTokenType/actorTokenTypeQP.
        // Nearly every argument is a String, so the compiler will not catch a swap. When editing,
        // keep this list matched to the getAccessToken signature of AccessTokenInternalOperations.
        return accessTokenInternalOperations.getAccessToken(routingContext, tenantId, clientId, clientSecret, clientIdQP, clientSecretQP,
            scope, scopeQP, redirectUri, redirectUriQP, domain, domainQP, username, password, grantType, grantTypeQP, code, codeQP,
            refreshToken, refreshTokenQP, assertion, assertionQP, subjectTokenType, subjectTokenTypeQP, subjectToken, subjectTokenQP,
            actorToken, actorTokenQP, actorTokenType, actorTokenTypeQP, requestedTokenType, requestedTokenTypeQP, audience, audienceQP,
            codeVerifier, apiToken, processed, skipAddToken, requestId, authorizationHeader, userAgent);
    }

}
