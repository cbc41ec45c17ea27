/*
 * Internal endpoint that returns domain data for a list of tenant ids, and only when called from
 * the root tenant. The POST body carries the tenant ids. getTenantDomains compares the calling
 * tenant with the id from the injected root-tenant supplier. On a match it asks
 * DirectoryDataService for the domains, and TenantDomainsMapper turns them into list media. On a
 * mismatch it returns a failed future, which the handler maps to 401.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.TenantDomainsListMedia;
import com.vmware.vidm.usergroup.TenantIdsMedia;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.mapper.mapstruct.TenantDomainsMapper;
import com.vmware.vidm.usergroup.model.TenantDomains;
import com.vmware.vidm.usergroup.resource.exception.UnauthorizedRequestException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/internal/fetchdomains")
@Tag(name = "fetchdomains", description = "Internal API to fetch domains of a set of tenants")
@ServiceToken
@SecurityRequirement(name = "AuthToken,service", scopes = { "system" })
public class TenantDomainsResource extends AbstractBaseResource {

    // Used only for one debug line that logs the calling tenant and how many ids were requested,
    // not the ids themselves.
    private static final Logger log = LoggerFactory.getLogger(TenantDomainsResource.class);

    // Runs the actual domain lookup once the root-tenant check has passed.
    @Autowired
    private DirectoryDataService directoryDataService;

    @Autowired
    private TenantDomainsMapper tenantDomainsMapper;

    // Read on every request rather than cached, so the check uses whatever id the named supplier
    // returns at that moment.
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.tenantids+json")
    @Produces("application/vnd.vmware.vidm.usergroup.tenantdomains.list+json")
    @Operation(summary = "Get domains for a set of tenants")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Tenant Domains",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.tenantdomains.list+json", schema = @Schema(implementation =
                            TenantDomainsListMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request.")
    })
    public CompletableFuture<Void> findTenantDomains(
            @Parameter(hidden = true)  RoutingContext routingContext,
            @Parameter(hidden = true)  @TenantId String tenantId,
            @Valid TenantIdsMedia tenantIdsMedia) {
        // The root-tenant check fails the future instead of throwing. Its
        // UnauthorizedRequestException therefore reaches the exceptionally handler and becomes
        // 401. No other exception type has a mapping here.
        return getTenantDomains(tenantId, tenantIdsMedia.getTenantIds())
                .thenApply(tenantDomainsList -> tenantDomainsMapper.toTenantDomainsListMedia(tenantDomainsList))
                .thenAccept(tenantDomainsListMedia -> Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.tenantdomains.list+json")
                        .entity(tenantDomainsListMedia)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)
                        .withMapping(UnauthorizedRequestException.class, Status.UNAUTHORIZED)::fail);
    }

    // Returns a failed future on rejection so that the caller's chain handles it the same way as a
    // failed lookup.
    private CompletableFuture<List<TenantDomains>> getTenantDomains(String invokedTenant, List<String> tenantIds) {
        // tenantIds may be null here. The count is then logged as 0, and the null list is still
        // passed to the data service once the check passes.
        log.debug("Get tenant domains in tenant {} for {} tenants", invokedTenant,
                tenantIds == null ? 0 : tenantIds.size());
        // Case-insensitive match, so calling tenant "root" passes when the supplier returns
        // "ROOT". StringUtils treats two nulls as equal, while a null on only one side fails the
        // match.
        if(!StringUtils.equalsIgnoreCase(invokedTenant, rootTenantIdSupplier.get())) {
            return CompletableFuture.failedFuture(UnauthorizedRequestException.unauthorizedAccess());
        }
        // Reached only for the root tenant. The list is passed through unchanged.
        return directoryDataService.findAllTenantDomainsByTenantIds(tenantIds);
    }

}
