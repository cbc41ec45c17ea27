/*
 * Serves two read endpoints for async tasks: a paged list filtered by type and status, and a
 * single task by id. Each request is one CompletableFuture chain. The token is read from the
 * request and turned into an AsyncTasksAuthorization. That authorization is reduced to either
 * null, meaning no user limit, or the caller's user id. The result goes to AsyncTaskService, and
 * TaskMapper turns the tasks into media written to the RoutingContext. Any exception thrown along
 * the chain reaches one exceptionally handler per method, which maps exception types to HTTP
 * statuses. Some steps run on the inherited executor through the Async variants.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.accesscontrol.exceptions.ApiAuthenticationException;
import com.vmware.vidm.accesscontrol.exceptions.ApiAuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.model.AsyncTasksAuthorization;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.media.AbstractListingMedia;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.usergroup.TaskListMedia;
import com.vmware.vidm.usergroup.TaskMedia;
import com.vmware.vidm.usergroup.exceptions.AsyncTaskNotFoundException;
import com.vmware.vidm.usergroup.mapper.mapstruct.TaskMapper;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;
import com.vmware.vidm.usergroup.resource.exception.InvalidEnumConstantException;
import com.vmware.vidm.usergroup.resource.exception.UnauthorizedRequestException;
import com.vmware.vidm.usergroup.resource.util.AsyncTaskUtils;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Class-level annotations apply to both endpoints. The only fields are the description constant
 * and the two injected collaborators, so nothing here changes per request.
 */
@Validated
@Component
@Path("/usergroup/broker/tasks")
@Tag(name = "tasks", description = "Endpoints for managing async tasks")
@TokenValidationEnabled
public class TasksResource extends AbstractBaseResource {
    /**
     * Shared description text for the task id path parameter in the generated API docs.
     */
    private static final String TASK_ID_PARAM_DESC = "The id of the task";

    /**
     * Supplies the task queries. Both calls used here return futures that are composed into the
     * request chain rather than awaited.
     */
    @Autowired
    private AsyncTaskService asyncTaskService;
    /**
     * Converts AsyncTask entities into TaskMedia, both one at a time and as a list.
     */
    @Autowired
    private TaskMapper taskMapper;

    /**
     * Fetch list of async tasks.
     * The authorization validation needed to check the caller has the right permissions.
     * 1. If the caller has admin permission then queries tasks for the entire tenant.
     * 2. Else, if the caller has user permission then queries only tasks related to the caller account.
     * 3. Otherwise, the request should be invalid. Throw exception.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.task.list+json")
    @Operation(summary = "Get a list of tasks",
            description = "This endpoint gets a list of tasks optionally filtered by a set of task types "
                    + "and a set of task statuses, ordered by last modified date",
            security = @SecurityRequirement(name = "admin"))
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200", description = "Successfully fetched the task list",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.task.list+json", schema = @Schema(implementation = TaskListMedia.class))
            ),
            @ApiResponse(responseCode = "400", description = "Incorrect syntax or invalid values in query parameters")
    })
    public CompletableFuture<Void> getTasks(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    name = "types", description = "Comma-separated list of task types",
                    example = "DELETE_TENANT,DELETE_TENANT_RESOURCES", in = ParameterIn.QUERY,
                    schema = @Schema(type = "string", allowableValues = { "DELETE_DIRECTORY", "DELETE_TENANT",
                            "DELETE_TENANT_RESOURCES", "DELETE_API_CLIENTS", "DELETE_EMERGENCY_CLIENTS",
                            "DELETE_API_TOKENS" })
            ) @QueryParam("types") String tasksTypesString,
            @Parameter(
                    name = "statuses", description = "Comma-separated list of task statuses",
                    example = "NOT_STARTED,RUNNING", in = ParameterIn.QUERY,
                    schema = @Schema(type = "string", allowableValues = { "NOT_STARTED", "RUNNING", "FAILED",
                            "COMPLETED_SUCCESS", "COMPLETED_FAILURE" })
            ) @QueryParam("statuses") String taskStatusesString,
            @Parameter(
                    description = "The index of the page. Pages start with index 1.",
                    example = "1",
                    schema = @Schema(defaultValue = "1")
            ) @QueryParam("start_index") @DefaultValue("1") Integer startIndex,
            @Parameter(
                    description = "Number of results per page.",
                    example = "50",
                    schema = @Schema(defaultValue = "20")) @QueryParam("page_size") @DefaultValue("20") Integer pageSize) {
        // Step order matters. A missing token becomes ApiAuthenticationException, and so 401,
        // before authorization is looked at. The type and status strings are only parsed inside
        // the later query step. So an unknown constant such as types=FOO surfaces as
        // InvalidEnumConstantException, and so 400, only for callers who already passed
        // authentication and authorization.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional
                        .orElseThrow(ApiAuthenticationException::missingAuthenticationToken))
                .thenApply(AsyncTasksAuthorization::fromAuthToken)
                .thenApplyAsync(authorization -> {
                    // A caller with neither admin access nor user access gets 403 through the
                    // FORBIDDEN mapping. Unlike getTask, admin scope alone does not pass this
                    // check.
                    if (!authorization.hasAdminAccess() && !authorization.hasUserAccess()) {
                        throw ApiAuthorizationException.insufficientPermissions();
                    }
                    // The null for admin callers travels on inside Pair.of, which accepts a null
                    // left side. The service receives it as the user id and does not filter by
                    // user. A caller with both accesses takes the admin branch.
                    return authorization.hasAdminAccess() ? null : authorization.getUserId();
                }, this.executor)
                .thenApply(userId -> Pair.of(userId, new PageInfo().withStart(startIndex).withSize(pageSize)))
                .thenComposeAsync(userIdPageInfoPair ->
                        asyncTaskService.findTasksByTypesAndStatusesAndUserId(
                                tenantId, AsyncTaskUtils.getEnumsFromCommaSeparatedString(
                                        tasksTypesString, AsyncTaskType.class, "taskType"),
                                AsyncTaskUtils.getEnumsFromCommaSeparatedString(
                                        taskStatusesString, AsyncTaskStatus.class, "taskStatus"),
                                userIdPageInfoPair.getLeft(), Optional.of(userIdPageInfoPair.getRight())), this.executor)
                .thenApply(asyncTaskPage ->
                        getTaskListMedia(asyncTaskPage, tasksTypesString, taskStatusesString))
                .thenAccept(media -> Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.task.list+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ApiAuthorizationException.class, Status.FORBIDDEN)
                        .withMapping(ApiAuthenticationException.class, Status.UNAUTHORIZED)
                        .withMapping(InvalidPageInfoException.class, Status.BAD_REQUEST)
                        .withMapping(InvalidEnumConstantException.class, Status.BAD_REQUEST)::fail);
    }

    /**
     * Looks a task up by id alone. Tenant and owner are therefore checked only after the task is
     * loaded, in verifyTaskAndGetMedia, and not in the query.
     */
    @GET
    @Path("/{id}")
    @Produces("application/vnd.vmware.vidm.usergroup.task+json")
    @Operation(
            summary = "Get a task by ID",
            description = "This endpoint is responsible for fetching the details of an async task by ID."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200", description = "Successfully fetched the task",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.task+json", schema = @Schema(implementation = TaskMedia.class))
            ),
            @ApiResponse(responseCode = "404", description = "The task was not found.")
    })
    public CompletableFuture<Void> getTask(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(required = true, description = TASK_ID_PARAM_DESC) @PathParam("id") UUID taskId) {
        // Same token-to-authorization front end as getTasks. Missing tokens map to 401 and
        // insufficient permissions to 403 in the handler below.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional ->
                        authTokenOptional.orElseThrow(ApiAuthenticationException::missingAuthenticationToken))
                .thenApply(AsyncTasksAuthorization::fromAuthToken)
                .thenApplyAsync(authorization -> {
                    // Any one of admin access, user access or admin scope lets the request
                    // continue. The caller is rejected only when all three are absent.
                    if (!authorization.hasAdminAccess() && !authorization.hasUserAccess() &&
                            !authorization.hasAdminScope()) {
                        // Thrown inside thenApplyAsync, so the exception reaches the handler
                        // wrapped by the future and is still mapped to 403.
                        throw ApiAuthorizationException.insufficientPermissions();
                    }
                    // As in the list, a caller with only user access is limited to tasks tied to
                    // their own user id; a null user id means no user limit.
                    return authorization.hasAdminAccess() || authorization.hasAdminScope()
                            ? null : authorization.getUserId();
                }, this.executor)
                .thenCompose(userId -> asyncTaskService.findTask(taskId)
                        .thenApply(asyncTaskOptional -> verifyTaskAndGetMedia(asyncTaskOptional, tenantId, userId, taskId)))
                .thenAccept(taskMedia -> Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.task+json")
                        .entity(taskMedia)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ApiAuthorizationException.class, Status.FORBIDDEN)
                        .withMapping(ApiAuthenticationException.class, Status.UNAUTHORIZED)
                        .withMapping(UnauthorizedRequestException.class, Status.UNAUTHORIZED)
                        .withMapping(AsyncTaskNotFoundException.class, Status.NOT_FOUND)::fail);
    }

    /**
     * Verify the task belongs to the caller's tenant and, when a user id is given, to that user;
     * convert task to media object.
     */
    private TaskMedia verifyTaskAndGetMedia(
            Optional<AsyncTask> asyncTaskOptional, String callerTenantId, String callerUserId, UUID taskId) {
        // An empty result becomes 404. A task that exists in another tenant becomes 401 rather
        // than 404, and a task of another user 403.
        if (asyncTaskOptional.isPresent()) {
            // The task is loaded before any ownership check, so every check below compares against
            // stored fields.
            AsyncTask asyncTask = asyncTaskOptional.get();
            // The comparison is case-sensitive, and a task whose tenant id is null never matches,
            // because equals(null) is false.
            if (!callerTenantId.equals(asyncTask.getTenantId())) {
                throw UnauthorizedRequestException.unauthorizedAccess();
            }
            // isNotEmpty treats both null and an empty string as no user limit. For example,
            // caller user "u1" reading a task owned by "u2" is rejected, while a null caller user
            // id skips this check.
            if (StringUtils.isNotEmpty(callerUserId) && !callerUserId.equals(asyncTask.getUserId())) {
                throw ApiAuthorizationException.insufficientPermissions();
            }
            // Reached only when the tenant check passed and the user check either passed or did
            // not apply.
            return taskMapper.toTaskMedia(asyncTask);
        } else {
            // The UUID is converted to its string form for the exception message.
            throw AsyncTaskNotFoundException.withTaskId(taskId.toString());
        }
    }

    /**
     * Builds the list response from one result page. The raw types and statuses strings are echoed
     * back as given, including null when no filter was sent. The total element count is narrowed
     * with an int cast. buildUris receives this resource's fixed base path.
     */
    private AbstractListingMedia getTaskListMedia(
            Page<AsyncTask> asyncTaskPage, String typesString, String statusesString) {
        // Only the elements of this page are mapped. Counts and page numbers come from the Page
        // object, not from the list size.
        List<TaskMedia> taskMediaList = taskMapper.toTaskMedia(asyncTaskPage.getElements());
        return new TaskListMedia()
                .withTypes(typesString)
                .withStatuses(statusesString)
                .withTotalCount((int) asyncTaskPage.getTotalElements())
                .withTotalPages(asyncTaskPage.getTotalPages())
                .withPageNumber(asyncTaskPage.getPageNumber())
                .withPageSize(asyncTaskPage.getPageSize())
                .buildUris("/usergroup/broker/tasks")
                .withItems(taskMediaList);
    }
}
