/*
 * Accepts POSTs authenticated by a service token that report a failed fingerprint check on a
 * token, and turns each into an audit call. The posted media is mapped to a domain notification
 * and passed with the tenant to TokenFingerprintNotificationService. Once that future completes, a
 * 204 with no body is sent. InvalidAttributeException maps to 400 and TokenNotFoundException to
 * 404, and every stage runs on the inherited executor.
 */
package com.vmware.vidm.token.resource;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.token.TokenFingerprintFailureNotificationMedia;
import com.vmware.vidm.token.exception.InvalidAttributeException;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.fingerprint.TokenFingerprintNotificationService;
import com.vmware.vidm.token.mapper.mapstruct.FingerprintNotificationMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The resource that handles notification when fingerprint validation fails on Auth Token.
 */
@Component
@Path("/token/fingerprint/notification")
@ServiceToken
@Tag(name = "fingerprintNotify", description = "The resource that handles notification" +
        " when fingerprint validation fails on Auth Token.")
public class TokenFingerprintNotificationResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(TokenFingerprintNotificationResource.class);

    /**
     * Field injection with package-private access; it converts the posted media into the
     * notification object the audit service takes.
     */
    @Autowired
    FingerprintNotificationMapper fingerprintNotificationMapper;

    /**
     * Audits the failure notification for the tenant; its future must complete before the 204 is
     * sent.
     */
    @Autowired
    TokenFingerprintNotificationService fingerprintNotificationService;

    @POST
    @ServiceToken
    @Consumes("application/vnd.vmware.vidm.token.fingerprint.failure.notify+json")
    @Operation(
            summary = "Fingerprint validation failure notification endpoint",
            description = "Endpoint to post token fingerprint validation failure notification to generate audit events",
            security = @SecurityRequirement(name = "bearer", scopes = "system"))
    @ApiResponses(value = {@ApiResponse(
            responseCode = "204", description = "Successfully acknowledged the request."),
            @ApiResponse(
                    responseCode = "404",
                    description = "When token as part of the notification is not found."),
            @ApiResponse(
                    responseCode = "400",
                    description = "Missing required fields or invalid fields as part of the request.")
    })
    public CompletableFuture<Void> fingerprintNotify(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            TokenFingerprintFailureNotificationMedia tokenFingerprintFailureNotificationMedia) {


        // Runs on the calling thread before any async stage and reads the token id straight from
        // the media, so a null body would throw here rather than inside the future chain.
        log.debug("Request for failed token: {}, tenant:{}",
                tokenFingerprintFailureNotificationMedia.getTokenId(), tenantId);

        // Mapping runs inside supplyAsync, so any exception the mapper throws completes the future
        // exceptionally and reaches the failure mapping instead of escaping the method. The audit
        // result itself is ignored; only its completion matters.
        return supplyAsync(() -> fingerprintNotificationMapper.fromMedia(tokenFingerprintFailureNotificationMedia),
                executor)
                .thenComposeAsync(tokenFingerprintFailureNotification ->
                        fingerprintNotificationService.auditFailureNotification(tenantId,
                                tokenFingerprintFailureNotification), executor)
                .thenAcceptAsync(none -> com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.NO_CONTENT.getStatusCode()).end(routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidAttributeException.class, Response.Status.BAD_REQUEST)
                        .withMapping(TokenNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }


}
