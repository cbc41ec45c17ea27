/*
 * Exposes REST endpoints under /usergroup/migration/reports that trigger, list, download and
 * cancel migration reports for a tenant and a target system, with the admin role required at class
 * level. Each handler hands its work to MigrationReportService, which returns a CompletableFuture.
 * A success stage writes the HTTP response onto the Vert.x RoutingContext, and an exceptionally
 * stage maps the service's exception types to status codes. The listing handler maps the service
 * summaries to media, then changes each COMPLETED item in place to add export links that point
 * back at this resource's own download endpoint.
 */
package com.vmware.vidm.usergroup.resource.migration.reports;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.TargetSystemName;
import com.vmware.vidm.usergroup.mapper.mapstruct.CreateMigrationReportMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.MigrationReportingStateMapper;
import com.vmware.vidm.usergroup.migration.CreateMigrationReportMedia;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateListMedia;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateMedia;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.MigrationReportingUserAttributeFilter;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.MigrationReportException;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.MigrationReportNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.migration.reporting.MigrationReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Identity Broker API for migration reports
 */
@Validated
@Component
@Path("/usergroup/migration/reports")
@Tag(name = "migrationreports", description = "Identity Broker API for migration reports")
@RolesAllowed("admin")
public class MigrationReportsResource extends AbstractBaseResource {
    /**
     * Format template for the download header, with %s filled from the raw entityType query value
     * rather than the upper-cased enum name, so a request with entityType "User" yields
     * "attachment; filename=User-reports.csv".
     */
    private static final String CONTENT_DISPOSITION_CSV = "attachment; filename=%s-reports.csv";

    public static final String PATH_PARAM_TARGET_SYSTEM_NAME = "targetSystemName";
    /**
     * Query name read by the export endpoint and also written by buildReportExportPath, so
     * generated download links and the endpoint that serves them always agree.
     */
    public static final String QUERY_PARAMETER_ENTITY_TYPE = "entityType";
    public static final String QUERY_PARAMETER_USER_ATTRIBUTE_FILTER = "userAttributeFilter";
    public static final String QUERY_PARAMETER_REPORTING_STATUS = "status";
    public static final String TARGET_SYSTEM_NAME_REQUIRED_KEY = "migration.reports.target.system.name.required";
    public static final String ENTITY_TYPE_REQUIRED_KEY = "migration.reports.entity.type.required";
    public static final String INVALID_USER_ATTRIBUTE_FILTER_KEY =
            "migration.reports.invalid.user.attribute.filter";
    public static final String INVALID_REPORT_STATUS_KEY = "migration.reports.invalid.report.status";
    public static final String INVALID_ENTITY_TYPE_KEY = "migration.reports.invalid.entity.type";

    /**
     * Final collaborators set once by constructor injection and shared by all request handlers;
     * the resource keeps no per-request state in fields.
     */
    private final MigrationReportService migrationReportService;
    private final MigrationReportingStateMapper migrationReportingStateMapper;
    private final CreateMigrationReportMapper createMigrationReportMapper;

    @Autowired
    public MigrationReportsResource(final MigrationReportService migrationReportService,
                                    final MigrationReportingStateMapper migrationReportingStateMapper,
                                    final CreateMigrationReportMapper createMigrationReportMapper) {
        this.migrationReportService = migrationReportService;
        this.migrationReportingStateMapper = migrationReportingStateMapper;
        this.createMigrationReportMapper = createMigrationReportMapper;
    }

    /**
     * Starts report generation and answers 202 with no body once the service has accepted the
     * request; the response is written asynchronously, not by the method's return value.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(value = "application/vnd.vmware.vidm.usergroup.migration.create.report+json")
    @Operation(
            summary = "Generate migration report",
            description = "This endpoint is responsible for triggering a migration report for the specified target system (UEM, Access, etc)")
    @ApiResponses({
            @ApiResponse(responseCode = "202",
                    description = "Migration Report generation triggered successfully."),
            @ApiResponse(responseCode = "400",
                    description = "Invalid target system name provided"),
            @ApiResponse(responseCode = "404",
                    description = "Target does not have migration enabled"),
            @ApiResponse(responseCode = "409",
                    description = "Migration report generation already in progress; " +
                            "Or migration not in REPORTING state")
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = {"ug:*"})
    public CompletableFuture<Void> generateMigrationReport(@Parameter(hidden = true) final RoutingContext routingContext,
                                                           @Parameter(hidden = true) @TenantId final String tenantId,
                                                           @Valid final CreateMigrationReportMedia createMigrationReportMedia) {
        // Converts the validated request media into the business model before the service call, so
        // the service never sees the transport type.
        CreateMigrationReport createMigrationReport = createMigrationReportMapper.toCreateMigrationReport(createMigrationReportMedia);
        // On success the generated report id is ignored and only a 202 is written, hopping to the
        // inherited executor with thenAcceptAsync. On failure MigrationReportException becomes 409
        // and ProvisioningConfigNotFoundException becomes 404; any other exception goes to the
        // failure builder's own default handling.
        return migrationReportService.createMigrationReport(tenantId, createMigrationReport)
                .thenAcceptAsync(reportId -> com.vmware.vidm.common.vertx.Response.accepted().end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationReportException.class, Response.Status.CONFLICT)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Streams one stored report as a CSV attachment. Both the target system name and the entity
     * type must be present, and entityType must also pass the enum constraint before the body
     * runs.
     */
    @GET
    @Path("/{targetSystemName}/export")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Operation(
            summary = "Download migration report as a CSV",
            description = "This endpoint is responsible for downloading a migration report as a CSV attachment.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Migration Report streamed successfully.",
                    content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM,
                            schema = @Schema(implementation = byte[].class))),
            @ApiResponse(responseCode = "400",
                    description = "Invalid request, validation failed on input parameter(s)"),
            @ApiResponse(responseCode = "404",
                    description = "Migration report not generated or report has expired")
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = {"ug:read"})
    public CompletableFuture<Void> exportMigrationReport(@Parameter(hidden = true) final RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId final String tenantId,
                                                         @Parameter(name = PATH_PARAM_TARGET_SYSTEM_NAME,
                                                                 description = "Target system name",
                                                                 example = "UEM",
                                                                 required = true)
                                                     @PathParam(PATH_PARAM_TARGET_SYSTEM_NAME)
                                                     @NotNull(message = TARGET_SYSTEM_NAME_REQUIRED_KEY) final String targetSystemName,
                                                         @Parameter(name = QUERY_PARAMETER_ENTITY_TYPE,
                                                                 description = "Entity Type",
                                                                 example = "User",
                                                                 required = true)
                                                     @EnumConstraint(enumClass = MigrationReportingEntityType.class,
                                                             isCaseSensitive = true,
                                                             message = INVALID_ENTITY_TYPE_KEY)
                                                     @QueryParam(QUERY_PARAMETER_ENTITY_TYPE)
                                                     @NotNull(message = ENTITY_TYPE_REQUIRED_KEY) final String entityType) {
        // entityType is upper-cased before valueOf, so the enum is looked up by its upper-case
        // constant name, while the filename in the header keeps the caller's spelling. Unlike the
        // generate and cancel handlers, thenAccept here has no executor, so the response is
        // written on whichever thread completes the service future. Both a missing report and a
        // missing provisioning config map to 404.
        return migrationReportService.getReport(tenantId,
                                    targetSystemName,
                                    MigrationReportingEntityType.valueOf(entityType.toUpperCase()))
                .thenAccept(body -> com.vmware.vidm.common.vertx.Response.ok()
                                        .data(body)
                                        .type(MediaType.APPLICATION_OCTET_STREAM)
                                        .header(HttpHeaders.CONTENT_DISPOSITION,
                                                String.format(CONTENT_DISPOSITION_CSV, entityType))
                                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationReportNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Lists reporting states for a target system, optionally narrowed by status and by user
     * attribute filter, and enriches completed entries with download links before replying.
     */
    @GET
    @Path("{targetSystemName}")
    @Produces(value = "application/vnd.vmware.vidm.usergroup.migration.reporting.state.list+json")
    @Operation(
            summary = "Get the Reporting State(s)",
            description = "This endpoint is responsible for fetching the Reporting state details for " +
                    "matching input criteria")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Returns Reporting State.",
                    content = @Content(schema = @Schema(implementation = MigrationReportingStateListMedia.class))
            ),
            @ApiResponse(responseCode = "400",
                    description = "Invalid request, validation failed on input parameter(s)")
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = {"ug:read"})
    public CompletableFuture<Void> getReportingStates(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(name = PATH_PARAM_TARGET_SYSTEM_NAME,
                                                              description = "Target system name",
                                                              example = "UEM",
                                                              required = true)
                                                  @PathParam(PATH_PARAM_TARGET_SYSTEM_NAME)
                                                  @NotNull(message = TARGET_SYSTEM_NAME_REQUIRED_KEY) final String targetSystemName,
                                                      @Parameter(name = QUERY_PARAMETER_USER_ATTRIBUTE_FILTER,
                                                              description = "User Attribute Filter",
                                                              example = "WITH_DEVICE")
                                                  @EnumConstraint(enumClass = MigrationReportingUserAttributeFilter.class,
                                                          isCaseSensitive = true,
                                                          message = INVALID_USER_ATTRIBUTE_FILTER_KEY)
                                                  @QueryParam(QUERY_PARAMETER_USER_ATTRIBUTE_FILTER)
                                                  final String userAttributeFilter,
                                                      @Parameter(name = QUERY_PARAMETER_REPORTING_STATUS,
                                                              description = "Reporting Status",
                                                              example = "IN_PROGRESS")
                                                  @EnumConstraint(enumClass = ReportingStatus.class,
                                                          isCaseSensitive = true,
                                                          message = INVALID_REPORT_STATUS_KEY)
                                                  @QueryParam(QUERY_PARAMETER_REPORTING_STATUS)
                                                  final String status) {
        // Without a status the service is asked for the same three statuses: IN_PROGRESS, COMPLETED and
        // FAILED. An absent user attribute filter is passed on as null rather than defaulted.
        return migrationReportService.getReportingStates(tenantId, targetSystemName,
                        status == null
                                ? Set.of(ReportingStatus.IN_PROGRESS, ReportingStatus.COMPLETED, ReportingStatus.FAILED)
                                : Set.of(ReportingStatus.valueOf(status.toUpperCase())),
                        userAttributeFilter == null
                                ? null
                                : MigrationReportingUserAttributeFilter.valueOf(userAttributeFilter.toUpperCase()),
                        getLocale())
                                .thenApply(migrationReportingSummaries -> {
                                    // The mapper turns the service summaries into list media
                                    // first, because the download links are set on the media
                                    // objects, not on the summaries.
                                    MigrationReportingStateListMedia migrationReportingStateListMedia =
                                            migrationReportingStateMapper.toMigrationReportingStateListMedia(migrationReportingSummaries);
                                    // Must run after mapping and before the response stage, since
                                    // it mutates the media in place and the entity is serialized
                                    // only when the next stage writes it.
                                    addReportDownloadLinkForCompletedReports(targetSystemName,
                                                                             migrationReportingStateListMedia);
                                    // The same, now enriched, instance is passed on to the
                                    // response stage.
                                    return migrationReportingStateListMedia;
                                })
                                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                                                .type("application/vnd.vmware.vidm.usergroup.migration.reporting.state.list+json")
                                        .entity(media)
                                        .end(routingContext))
                                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)
                                        .withMapping(MigrationReportNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Cancels an in-progress report for a target system and answers 202. Unlike the other
     * endpoints, targetSystemName is also checked against the TargetSystemName enum, and its
     * messages are literal strings rather than the class constants.
     */
    @DELETE
    @Path("{targetSystemName}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Operation(
            summary = "Cancel an existing report generation",
            description = "This endpoint is responsible for cancelling an existing report generation")
    @ApiResponses({
            @ApiResponse(responseCode = "202",
                    description = "Report cancellation in progress"),
            @ApiResponse(responseCode = "400",
                    description = "Invalid request, Unknown target system"),
            @ApiResponse(responseCode = "404",
                    description = "No active report generation for the target system"),
            @ApiResponse(responseCode = "409",
                    description = "Migration is not in reporting state")
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = {"ug:*"})
    public CompletableFuture<Void> cancelReportGeneration(@Parameter(hidden = true) final RoutingContext routingContext,
                                                          @Parameter(hidden = true) @TenantId final String tenantId,
                                                          @Parameter(name = PATH_PARAM_TARGET_SYSTEM_NAME,
                                                                  description = "Target system name",
                                                                  example = "UEM",
                                                                  required = true)
                                                      @PathParam(PATH_PARAM_TARGET_SYSTEM_NAME)
                                                      @EnumConstraint(enumClass = TargetSystemName.class,
                                                              message = "target.system.name.invalid")
                                                      @NotNull(message = "target.system.name.required") final String targetSystemName) {
        // The completed value is unused, even though the lambda names it reportId. The exception
        // mapping matches generateMigrationReport: MigrationReportException becomes 409 and
        // ProvisioningConfigNotFoundException becomes 404.
        return migrationReportService.cancelMigrationReport(tenantId, targetSystemName)
                .thenAcceptAsync(reportId -> com.vmware.vidm.common.vertx.Response.accepted().end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationReportException.class, Response.Status.CONFLICT)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    private String buildReportExportPath(String targetSystemName, String entityType) {
        return UriBuilder.fromResource(MigrationReportsResource.class)
                .path("/{targetSystemName}/export")
                .resolveTemplate(PATH_PARAM_TARGET_SYSTEM_NAME, targetSystemName)
                .queryParam(QUERY_PARAMETER_ENTITY_TYPE, entityType)
                .build()
                .toString();
    }

    /**
     * Only items whose status string equals ReportingStatus.COMPLETED.name() get links. The match
     * is an exact, case-sensitive string comparison, so in-progress and failed items, or any
     * status spelled differently, are left without links.
     */
    private void addReportDownloadLinkForCompletedReports(
            final String targetSystemName,
            final MigrationReportingStateListMedia migrationReportingStateListMedia) {
        migrationReportingStateListMedia.getItems()
                .stream()
                .filter(migrationReportingStateMedia ->
                        ReportingStatus.COMPLETED.name().equals(migrationReportingStateMedia.getStatus()))
                .forEach(media -> addReportDownloadLink(targetSystemName, media));
    }

    /**
     * Sets one export link on each of the three diff summaries, user, group and membership, each
     * with its own entity type. Each summary must therefore be non-null on every completed item
     * passed here, or the setter call fails with a NullPointerException.
     */
    private void addReportDownloadLink(final String targetSystemName,
                                       final MigrationReportingStateMedia media) {
        media.getUserDiffSummary().setReportDownloadLink(buildReportExportPath(targetSystemName,
                MigrationReportingEntityType.USER.toString()));
        media.getGroupDiffSummary().setReportDownloadLink(buildReportExportPath(targetSystemName,
                MigrationReportingEntityType.GROUP.toString()));
        media.getMembershipDiffSummary().setReportDownloadLink(buildReportExportPath(targetSystemName,
                MigrationReportingEntityType.MEMBERSHIP.toString()));
    }
}
