/*
 * Exposes an internal POST endpoint, guarded by a service token, that starts the acct backfill in
 * the background and answers at once with 202 Accepted and a JSON message. The migration runs on
 * the shared business executor, and its outcome does not reach the caller, because the response is
 * written without waiting for it and the returned future is already complete.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcctMigrationService;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
@Path("/acs/internal/migrations/acct")
@Tag(name = "acctMigrationInternal", description = "Internal maintenance endpoint that backfills missing acct values for users and groups")
@SecurityRequirement(name = "AuthToken,service", scopes = "system")
@ServiceToken
public class AcctMigrationResource extends AbstractBaseResource {

    private final AcctMigrationService acctMigrationService;

    public AcctMigrationResource(final AcctMigrationService acctMigrationService) {
        this.acctMigrationService = acctMigrationService;
    }

    @POST
    @Produces("application/json")
    @Operation(summary = "Backfill acct column for users and groups",
            description = "Internal endpoint to backfill acct for users and groups")
    @ApiResponses({
            @ApiResponse(responseCode = "202", description = "Successfully started acct migration.", content = @Content(mediaType = "application/json"))
    })
    public CompletableFuture<Void> backfillAcct(
            @Parameter(hidden = true) final RoutingContext routingContext) {

        // The future from runAsync is discarded, so the response does not wait for the migration
        // and its failures are not reported to this request.
        CompletableFuture.runAsync(acctMigrationService::migrateAcct, executor);

        Response.accepted()
                .entity(Collections.singletonMap("message", "Acct migration process initiated successfully."))
                .type("application/json")
                .end(routingContext);
        // The response has already been ended above; the completed future only signals that the
        // handler is done.
        return CompletableFuture.completedFuture(null);
    }
}
