/*
 * Receives SAML responses from external identity providers as a form POST and carries them through
 * tenant validation, login processing and response writing. The POST handler rejects a blank
 * SAMLResponse with 400 and resolves the tenant alias. It then chains tenantValidationService, the
 * request-context lookup, loginEventService and loginResponseHandler on the executor, and sends
 * any failure to handleResourceException. The login service gets the RelayState twice: once after
 * sanitizeRelayState, which turns an invalid value into null, and once raw. A GET on the same path
 * only redirects to the root.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.Base64EncodedConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/response/saml")
@Tag(name = "samlresponse", description = "The resource that processes SAML response from "
        + "third party identity providers")
@Validated
public class SamlResponseResource extends AbstractLoginResource
{

	/**
	 * Form field names read by this resource. The SLO response resource reuses
	 * SAML_RESPONSE_PARAM_NAME for its own field.
	 */
	public static final String SAML_RESPONSE_PARAM_NAME = "SAMLResponse";
    public static final String RELAY_STATE_PARAM_NAME = "RelayState";

    /**
     * Allows one or more ASCII letters, digits, underscores or hyphens. Because matches() requires
     * the whole string to fit the pattern, "abc-1" passes while "abc 1" and "a/b" fail.
     */
    public static final Pattern RELAY_STATE_MATCHER = Pattern.compile("[a-zA-Z0-9_\\-]+");

    private static final Logger log = LoggerFactory.getLogger(SamlResponseResource.class);

	/**
	 * Accepts the SAML response as URL encoded form parameters.
     * <p>
     * The endpoint expects a "SAMLResponse" field
     * and an optional "RelayState" field.
     */
    @POST
    @SkipReadOnly
    @ResponseTimeMonitored(apiUseCase = "login")
    @Consumes("application/x-www-form-urlencoded")
    @Operation(summary = "Endpoint to POST SAML response as URL encoded form parameters")
    @Trace(useCase = "login")
    @ApiResponses({
            @ApiResponse(responseCode = "302",
                    description = "Login succeeds or fails, and redirect to a certain URL"),
            @ApiResponse(responseCode = "400", description = "If request body is empty"),
            @ApiResponse(responseCode = "200",
                    description = "If user is prompted for more information or if user is "
                    		+ "displayed a message in case of errors")
    })
    public CompletableFuture<Void> samlResponsePost(@Parameter(hidden = true) RoutingContext routingContext,
                                                    @Parameter(hidden = true) @TenantId String tenantId,
                                                    @FormParam(SAML_RESPONSE_PARAM_NAME)
                                                    @Base64EncodedConstraint(max = 204800,
                                                            message = "invalid.login.param")
                                                    String samlResponse,
                                                    @FormParam(RELAY_STATE_PARAM_NAME)
                                                    @Size(max = 2000,
                                                            message = "invalid.login.param")
                                                    String relayStateUntrusted)
    {
        // Blank covers null, empty and whitespace-only values, so a missing field returns 400
        // before any tenant or login work starts.
        if (StringUtils.isBlank(samlResponse))
        {
            return badRequest(routingContext);
        }
	    // Set tenantId to real value if using default
	    String resolvedTenantId = getTenantIdByAlias(tenantId);

	    // Each stage runs only after the previous one completes, so a tenant that fails validation
	    // skips login processing and goes straight to handleResourceException. The sanitized
	    // RelayState is computed when the login stage runs, and the raw value is passed alongside
	    // it unchanged.
	    return this.tenantValidationService.validateTenant(resolvedTenantId)
                .thenComposeAsync(none -> getRequestContext(routingContext), executor)
                .thenComposeAsync(requestContext -> this.loginEventService.processSamlResponse(
                		resolvedTenantId, sanitizeRelayState(relayStateUntrusted), requestContext, samlResponse, relayStateUntrusted), executor)
                .thenComposeAsync(loginResponse -> this.loginResponseHandler.handle(routingContext, loginResponse), executor)
                .exceptionally(ex -> handleResourceException(ex, routingContext));

    }

    /**
     * Handle GET method to SAML response by redirecting to /
     *
     * @param routingContext
     * @return
     */
    @GET
    @Operation(hidden = true)
    public CompletableFuture<Void> samlResponseGet(RoutingContext routingContext)
    {
        // The redirect is written on the executor rather than on the calling thread, and the
        // future completes once end has been called with the 302 to /.
        return CompletableFuture.runAsync(() -> {
            log.debug("Trying to GET the SAML response; redirecting to /");
            com.vmware.vidm.common.vertx.Response.create().status(Response.Status.FOUND).location(URI.create("/"))
			.end(routingContext);
        }, this.executor);
    }

    /**
     * Sanitize the input Relay state.
     * <p>
     * Ensures it's no longer than a certain max length and conforms to certain regex expectations
     *
     * @param relayState The input relay state as parsed from the request.
     * @return the relay state, or null if it is blank or invalid
     */
    private String sanitizeRelayState(String relayState)
    {
        // Untrimmed, since we do not change it here. Matches the same variable passed to the layers below.
        if (StringUtils.isBlank(relayState))
        {
            // Blank input returns null, the same result as an invalid value, so callers cannot
            // tell an absent RelayState from a rejected one.
            return null;
        }

        // A 51-character value made only of letters is rejected by length even though it matches
        // the pattern. A 10-character value containing "." is rejected by the pattern. This
        // 50-character limit is tighter than the 2000 allowed by the Size constraint on the
        // parameter.
        if (relayState.length() > 50 || !RELAY_STATE_MATCHER.matcher(relayState).matches())
        {
            // Only the length is logged, never the rejected value itself.
            log.warn("Invalid relayState being ignored. Length: {}", relayState.length());
            return null;
        }

        // The value is returned exactly as received, because any leading or trailing whitespace
        // would already have failed the pattern.
        return relayState;
    }
}
