/*
 * Serves the redirect back from an OpenID Connect authorize endpoint and drives the login flow for
 * the tenant. A request with no query string is rejected, and a query string is rebuilt from only
 * the four bound parameters. Tenant validation, request-context lookup, OIDC response processing
 * and the login response handler are then chained on the inherited executor. Any failure is passed
 * with the routing context to the inherited handleResourceException. The response-time aspect
 * times the method as a login.
 */
package com.vmware.vidm.federation.resource.oidc;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.resource.AbstractLoginResource;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/response/oauth2")
@Tag(name = "oidcAuthorizeResponse", description = "The resource for OIDC authorize response")
@Validated
public class OidcAuthorizationResponseResource extends AbstractLoginResource {

    private static final Logger log = LoggerFactory.getLogger(OidcAuthorizationResponseResource.class);

    /**
     * Query parameter names, used both to bind the handler's arguments and as the keys of the
     * rebuilt query string.
     */
    private static final String QUERY_PARAM_STATE = "state";
    private static final String QUERY_PARAM_CODE = "code";
    private static final String QUERY_PARAM_ERROR = "error";
    private static final String QUERY_PARAM_ERROR_DESC = "error_description";


    @GET
    @Operation(summary = "Endpoint to redirect with the response from authorize endpoint ",
            description = "Request to /authorize endpoint will be redirected to this endpoint")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description =
                    "When submitting authentication request, or displaying error page on authentication failure"),
            @ApiResponse(responseCode = "302", description =
                    "Login succeeds or fails, or redirect to 3rd party for authentication") })
    @ResponseTimeMonitored(apiUseCase = "login")
    @Trace(useCase = "login")
    public CompletableFuture<Void> authorizeResponse(@Parameter(hidden = true) RoutingContext routingContext,
                                                     @Parameter(hidden = true) @TenantId String tenantId,
                                                     @RelayStateConstraint @QueryParam(QUERY_PARAM_STATE) String state,
                                                     @Size(max = 2048, message = "invalid.login.param") @QueryParam(QUERY_PARAM_CODE) String code,
                                                     @SafeSingleLineTextConstraint(max = 50, message = "invalid.login.param") @QueryParam(QUERY_PARAM_ERROR) String error,
                                                     @QueryParam(QUERY_PARAM_ERROR_DESC) String errorDescription) {
        log.debug("Redirect after authorize url for tenantId {}, state {}", tenantId, state);

        // The raw query is checked, not the bound parameters, so a request with no query string at
        // all ends with a bad request before any tenant or login work starts.
        if (StringUtils.isBlank(routingContext.request().query())) {
            return badRequest(routingContext);
        }

        // Only the declared parameters are copied, so any other parameters in the raw query never
        // reach OIDC processing; an absent parameter is kept with a null value.
        List<NameValuePair> trustedQp = new ArrayList<>();
        trustedQp.add(new BasicNameValuePair(QUERY_PARAM_STATE, state));
        trustedQp.add(new BasicNameValuePair(QUERY_PARAM_CODE, code));
        trustedQp.add(new BasicNameValuePair(QUERY_PARAM_ERROR, error));
        trustedQp.add(new BasicNameValuePair(QUERY_PARAM_ERROR_DESC, errorDescription));

        // Form-encoded with '&' separators, where a null value yields the bare name: state=s1 and
        // code=c1 with no error give state=s1&code=c1&error&error_description.
        String requestQueryWithTrustedParams =
                URLEncodedUtils.format(trustedQp, StandardCharsets.UTF_8);

        // The path tenant may be an alias, so it is resolved first, and the resolved id is used
        // for both validation and OIDC processing.
        String resolvedTenantId = getTenantIdByAlias(tenantId);
        // Each stage runs on the executor and starts only after the previous one completes
        // normally, so the request context is fetched only for a tenant that passed validation.
        return tenantValidationService.validateTenant(resolvedTenantId)
                .thenComposeAsync(none -> getRequestContext(routingContext), executor)
                .thenComposeAsync(requestContext -> loginEventService.processOidcResponse(
                        resolvedTenantId, requestContext, state, requestQueryWithTrustedParams), executor)
                .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse), executor)
                .exceptionally(ex -> handleResourceException(ex, routingContext));
    }
}
