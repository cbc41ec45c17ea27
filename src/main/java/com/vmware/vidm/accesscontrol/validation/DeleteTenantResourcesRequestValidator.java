/*
 * Checks a request to delete tenant resources and collects the token, client, identity provider
 * and directory ids that will be deleted, returning them through a future that runs on the
 * injected executor. The stages run strictly one after another: caller and parameter checks, then
 * tokens, clients, identity providers and directories, then a conflict check against incomplete
 * async tasks, and finally an emptiness check. All stages share one TenantResources accumulator,
 * and each stage adds the ids it accepts. The conflict check must come after every id-collecting
 * stage, because it compares only what has already been collected. If any stage throws, the
 * returned future completes exceptionally and the later stages are skipped.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.vidm.accesscontrol.DeleteTenantResourcesRequest;
import com.vmware.vidm.accesscontrol.OAuth2ClientDataService;
import com.vmware.vidm.accesscontrol.exceptions.ApiAuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.AsyncTaskConflictException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidParamException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.helper.ClientClassification;
import com.vmware.vidm.accesscontrol.model.AsyncTasksAuthorization;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.usergroup.model.TenantResources;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeleteTenantResourcesRequestValidator {
   
    private final  AsyncTaskService asyncTaskService;
    private final IdentityProviderService identityProviderService;
    private final TokenService tokenService;
    private final OAuth2ClientDataService oAuth2ClientDataService;
    private final ContextPassingExecutor executor;

    /**
     * FAILED counts as incomplete, so a failed task whose ids overlap still blocks a new request
     * until that task is resolved.
     */
    public static final List<AsyncTaskStatus> INCOMPLETE_TASK_STATUSES =
        List.of(AsyncTaskStatus.NOT_STARTED, AsyncTaskStatus.RUNNING, AsyncTaskStatus.FAILED);

    @Autowired
    public DeleteTenantResourcesRequestValidator(AsyncTaskService asyncTaskService, IdentityProviderService identityProviderService,
           TokenService tokenService, OAuth2ClientDataService oAuth2ClientDataService,
           @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.asyncTaskService = asyncTaskService;
        this.identityProviderService = identityProviderService;
        this.tokenService = tokenService;
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.executor = executor;
    }

    public CompletableFuture<TenantResources> interpretAndValidateRequest(AsyncTasksAuthorization authorization, String tenantId,
            DeleteTenantResourcesRequest request) {
        TenantResources deletables = new TenantResources();
        AsyncTaskType taskType = AsyncTaskType.fromString(request.getTaskType());

        // runAsync makes even the basic checks fail through the returned future rather than by
        // throwing to the caller. Each thenCompose waits for the previous stage, so only one stage
        // writes to deletables at a time.
        return CompletableFuture.runAsync(() -> performBasicValidations(authorization, taskType, request), executor)
            .thenCompose(unused -> interpretAndValidateTokenIds(authorization, tenantId, taskType, request, deletables))
            .thenCompose(unused -> interpretAndValidateClientsIds(tenantId, taskType, request, deletables))
            .thenCompose(unused -> interpretAndValidateIdpIds(tenantId, taskType, request, deletables))
            .thenCompose(unused -> interpretAndValidateDirectoryIds(taskType, request, deletables))
            .thenCompose(unused -> checkConflictsWithRunningTasks(tenantId, deletables))
            .thenApply(unused -> {
               // Only DELETE_TENANT_RESOURCES may finish with nothing collected. Every other task
               // type that gathers no ids is rejected as an empty request.
               if (((isEmpty(deletables) && !AsyncTaskType.DELETE_TENANT_RESOURCES.equals(taskType)))) {
                   throw InvalidParamException.emptyRequest();
               }
               return deletables;
           });
    }

    /**
     * Rules checked before any lookup. A caller without admin access may only run
     * DELETE_API_TOKENS. API and emergency client deletion need explicit client_ids and must not
     * ask to reset all clients. Token deletion needs token_ids.
     */
    private void performBasicValidations(AsyncTasksAuthorization authorization,  AsyncTaskType taskType,
      DeleteTenantResourcesRequest request) {
      if(!authorization.hasAdminAccess() && !AsyncTaskType.DELETE_API_TOKENS.equals(taskType)) {
         throw ApiAuthorizationException.insufficientPermissions();
      }
      if(AsyncTaskType.DELETE_API_CLIENTS.equals(taskType) || AsyncTaskType.DELETE_EMERGENCY_CLIENTS.equals(taskType)) {
         if(Boolean.TRUE.equals(request.getResetAllClients())) {
            throw InvalidParamException.cannotResetAllClientsWithGivenTaskType(taskType.toString());
         }
         if(CollectionUtils.isEmpty(request.getClientIds())) {
            throw InvalidParamException.emptyRequiredParameter("client_ids");
         }
      }
      if(AsyncTaskType.DELETE_API_TOKENS.equals(taskType) && CollectionUtils.isEmpty(request.getTokenIds())) {
         throw InvalidParamException.emptyRequiredParameter("token_ids");
      }
    }

    /**
     * Client ids never take part in token deletion. Lookup is also skipped when no ids are given
     * and the reset flag is exactly FALSE. Otherwise the clients are fetched, classified, and then
     * accepted or rejected by task type.
     */
    private CompletableFuture<Void> interpretAndValidateClientsIds(String tenantId, AsyncTaskType taskType,
        DeleteTenantResourcesRequest request, TenantResources accumulatedDeletables) {

        if (AsyncTaskType.DELETE_API_TOKENS.equals(taskType))
            return CompletableFuture.completedFuture(null);

        if (CollectionUtils.isEmpty(request.getClientIds()) && Boolean.FALSE.equals(request.getResetAllClients())) {
            return CompletableFuture.completedFuture(null);
        }

        // The reset flag is passed on, and when it is true every client of the tenant is fetched,
        // not only the requested ones.
        return getAndClassifyClients(tenantId, request.getResetAllClients(), request.getClientIds())
                .thenAccept(clientClassification -> handleClientClassificationByTaskType(clientClassification, taskType, request,
                      accumulatedDeletables));
    }

    /**
     * Clients can be of the following types:
     *      1. Special scoped and internal Clients - Clients that are considered internal or not-user facing and should not be
     *                            deleted via tenant resources deletion. They will be removed from
     *                            the request.
     *      2. API Clients
     *      3. Emergency Clients
     *      4. Other type of Clients
     *
     * Following is internal and non-internal client classification by task type validation expectations:
     *    1. Tenant Resources Deletion
     *      a. When reset all flag is false and there are internal clients in the request,
     *         then the request should fail validation.
     *      b. When reset all flag is true, or there are no internal clients in the request,
     *         then the request should proceed with deletion.
     *    2. API Client Deletion
     *      a. When non-API clients are present in the request, then the request should fail validation.
     *    3. Emergency Client Deletion
     *      a. When non-Emergency clients are present in the request, then the request should fail validation.
     */
    private void handleClientClassificationByTaskType(ClientClassification clientClassification, AsyncTaskType taskType,
        DeleteTenantResourcesRequest request, TenantResources accumulatedDeletables) {

        if (AsyncTaskType.DELETE_TENANT_RESOURCES.equals(taskType)) {
            // Internal or special clients block the request only when reset-all is false. With
            // reset-all they are left out without error, because the lines below never add that
            // bucket.
            if (Boolean.FALSE.equals(request.getResetAllClients()) && !clientClassification.getSpecialScopedAndInternalClients().isEmpty()) {
                throw InvalidParamException.cannotDeleteSystemClients(clientClassification.getSpecialScopedAndInternalClients());
            }

            accumulatedDeletables.getClientIds().addAll(clientClassification.getApiClients());
            accumulatedDeletables.getClientIds().addAll(clientClassification.getEmergencyClients());
            accumulatedDeletables.getClientIds().addAll(clientClassification.getOtherClients());
            // Requested ids that were not found are still queued, so a client that is already gone
            // does not fail validation.
            accumulatedDeletables.getClientIds().addAll(clientClassification.getNotFoundClients());

        } else if (AsyncTaskType.DELETE_API_CLIENTS.equals(taskType)) {
            // Any client outside the API bucket fails the whole request. The error lists the
            // requested ids minus the API clients, which also includes ids that were not found.
            // For example, a request {a,b,c} with a as an API client, b as an emergency client and
            // c not found reports b and c.
            if (!clientClassification.getEmergencyClients().isEmpty() || !clientClassification.getOtherClients().isEmpty()
                    || !clientClassification.getSpecialScopedAndInternalClients().isEmpty()) {
                throw InvalidParamException.cannotDeleteNonAPIClients(
                    CollectionUtils.subtract(request.getClientIds(), clientClassification.getApiClients()));
            }
            accumulatedDeletables.getClientIds().addAll(clientClassification.getApiClients());
            accumulatedDeletables.getClientIds().addAll(clientClassification.getNotFoundClients());

        } else {
            // Reached by any remaining task type, which at this point is handled as emergency
            // client deletion. The same rule applies with the emergency bucket as the only
            // accepted one.
            if (!clientClassification.getApiClients().isEmpty() || !clientClassification.getOtherClients().isEmpty()
                    || !clientClassification.getSpecialScopedAndInternalClients().isEmpty()) {
                throw InvalidParamException.cannotDeleteNonEmergencyClients(
                    CollectionUtils.subtract(request.getClientIds(), clientClassification.getEmergencyClients()));
            }
            accumulatedDeletables.getClientIds().addAll(clientClassification.getEmergencyClients());
            accumulatedDeletables.getClientIds().addAll(clientClassification.getNotFoundClients());
        }
    }

    /**
     * Tokens are considered only for tenant-resource or API-token deletion, and only when token
     * ids are present.
     */
    private CompletableFuture<Void> interpretAndValidateTokenIds(AsyncTasksAuthorization authorization,String tenantId, AsyncTaskType taskType,
        DeleteTenantResourcesRequest request, TenantResources accumulatedDeletedTokens) {

        if ((!AsyncTaskType.DELETE_TENANT_RESOURCES.equals(taskType) && !AsyncTaskType.DELETE_API_TOKENS.equals(taskType))
                || CollectionUtils.isEmpty(request.getTokenIds())) {
            return CompletableFuture.completedFuture(null);
        }

        // All ids are checked for UUID form first, so one malformed id fails the request before
        // any token lookup.
        CompletableFuture<Void> chain = CompletableFuture.runAsync(() -> Utils.verifyIfUUIDs(request.getTokenIds(), "token_ids"), executor);

        // Each token lookup is linked onto the previous one, so tokens are fetched and checked one
        // at a time, and the first failure stops the rest.
        for (String tokenId : request.getTokenIds()) {
            chain = chain.thenComposeAsync(unused -> {
               // A token is added to the accumulator after it passes the ownership check or when
               // it is not found. Any other error skips the add and fails the chain.
               return tokenService.getToken(tenantId, tokenId)
                       .thenAccept(token -> verifyAPITokenAndSubtypeIfCallerIsUser(token, taskType, authorization))
                       .exceptionally(cause -> {
                         Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                         // Token Not found is valid for token deletion as the token to be deleted is already gone if not found.
                         if (!(causeCleansed instanceof TokenNotFoundException)) {
                             // Rewrapping in CompletionException passes the cleansed cause on as
                             // the chain's failure.
                             throw new CompletionException(causeCleansed);
                         }
                         return null;
                         }).thenAccept(ignore -> accumulatedDeletedTokens.getTokenIds().add(tokenId));
            }, executor);
        }
        return chain;
    }

    /**
     * Every token must be an API token. A caller without admin access who runs DELETE_API_TOKENS
     * may only delete tokens of USER subtype whose user id string equals the caller's user id.
     * Admins skip the ownership rule.
     */
    private void verifyAPITokenAndSubtypeIfCallerIsUser(Token token , AsyncTaskType taskType , AsyncTasksAuthorization authorization) {
       if(!TokenType.API_TOKEN.equals(token.getTokenType())) {
          throw InvalidParamException.cannotDeleteNonAPITokens(token.getTokenId());
       }
       if(AsyncTaskType.DELETE_API_TOKENS.equals(taskType) && !authorization.hasAdminAccess()
          && (!TokenSubType.USER.equals(token.getTokenSubType()) || !token.getUserId().toString().equals(authorization.getUserId()))) {
          throw InvalidParamException.cannotDeleteNonOwnedToken(token.getTokenId());
       }
   }

    private CompletableFuture<Void> interpretAndValidateIdpIds(String tenantId, AsyncTaskType taskType,
                    DeleteTenantResourcesRequest request, TenantResources accumulatedDeletables ) {
        // Identity providers count only for full tenant-resource deletion. For any other task
        // type, the idp ids in the request are ignored.
        if (taskType.equals(AsyncTaskType.DELETE_TENANT_RESOURCES) && !CollectionUtils.isEmpty(request.getIdpIds())) {
            return CompletableFuture.runAsync(() -> {
                  // The UUID check runs before the add, so a malformed id fails the stage before
                  // the accumulator changes.
                  Utils.verifyIfUUIDs(request.getIdpIds(), "idpIds");
                  accumulatedDeletables.getIdpIds().addAll(request.getIdpIds());
                }, executor)
                .thenCompose(unused -> {
                    // Linked directories are added only when the flag is exactly TRUE. Both null
                    // and FALSE leave the directory set unchanged.
                    if(Boolean.TRUE.equals(request.getDeleteLinkedDirectories())) {
                        return identityProviderService.getIdentityProviders(tenantId, Boolean.TRUE, Boolean.TRUE)
                          .thenAccept(identityProviders -> identityProviders.stream().forEachOrdered(
                              identityProvider -> {
                                  // A provider matches when the string form of its UUID equals a
                                  // requested id string exactly. Its directory ids are then added
                                  // as strings.
                                  if(request.getIdpIds().contains(identityProvider.getIdpId().toString())) {
                                      accumulatedDeletables.getDirectoryIds().addAll(
                                              identityProvider.getDirectoryIds().stream().map(UUID::toString).toList());
                                  }
                              }
                          ));
                    }
                    return CompletableFuture.completedFuture(null);
                });
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> interpretAndValidateDirectoryIds(AsyncTaskType taskType,
                                                             DeleteTenantResourcesRequest request,
                                                             TenantResources accumulatedDeletables) {
        // Explicit directory ids also count only for tenant-resource deletion. They go into the
        // same directory set that the idp stage may already have filled.
        if (taskType.equals(AsyncTaskType.DELETE_TENANT_RESOURCES) && !CollectionUtils.isEmpty(request.getDirectories())) {
            return CompletableFuture.runAsync(() -> {
                Utils.verifyIfUUIDs(request.getDirectories(), "directories");
                accumulatedDeletables.getDirectoryIds().addAll(request.getDirectories());
            }, executor);
         }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> checkConflictsWithRunningTasks(String tenantId, TenantResources deletables) {
        // Looks up the tenant's tasks in incomplete statuses. Each task on the returned page is
        // checked in turn, and the first conflict throws and fails the future.
        return asyncTaskService.findTasksByTypesAndStatusesAndUserId(
              tenantId, List.of(), INCOMPLETE_TASK_STATUSES, null, Optional.empty())
              .thenAccept(asyncTaskPage -> asyncTaskPage.getElements().forEach(asyncTask -> validateAgainstIncompleteTask(asyncTask, deletables)));
    }

    private CompletableFuture<ClientClassification> getAndClassifyClients(String tenantId, boolean getAllClients, Set<String> clientIds) {
        // A null id set is treated as empty, so the not-found calculation below still works.
        Set<String> safeClientIds = SetUtils.emptyIfNull(clientIds);
        if (getAllClients) {
            // The reset-all path lists every client of the tenant. The requested ids are used only
            // to work out which of them were not found.
            return oAuth2ClientDataService.getAllClientsByTenantId(tenantId, Optional.empty()).thenApply(Page::getElements)
                .thenApplyAsync(oAuth2Clients -> classifyClients(oAuth2Clients, safeClientIds), executor);
        }
        return oAuth2ClientDataService.getOAuth2ClientsByClientIds(tenantId, new ArrayList<>(safeClientIds))
                .thenApplyAsync(oAuth2Clients -> classifyClients(oAuth2Clients, safeClientIds), executor);
    }

    /**
     * Puts each fetched client into exactly one bucket by checking, in order: special or internal
     * (the disallow check throws), API type, emergency type, the tenant_admin_client id, and
     * otherwise other. Because of this order, an API-type client with that id is classified as
     * API.
     */
    private ClientClassification classifyClients(List<OAuth2Client> oAuth2Clients, Set<String> originalClientSet) {
        ClientClassification classifiedClients = new ClientClassification();
        oAuth2Clients
                .stream()
                .forEach(oAuth2Client -> {
                    boolean nonSpecialClient = false;
                    try {
                        OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(oAuth2Client);
                        nonSpecialClient = true;
                    } catch (OAuth2ClientInvalidException ex) {
                        classifiedClients.getSpecialScopedAndInternalClients().add(oAuth2Client.getClientId());
                    }

                    if (nonSpecialClient) {
                        if (TokenSubType.API_CLIENT.toString().equals(oAuth2Client.getClientType())) {
                            classifiedClients.getApiClients().add(oAuth2Client.getClientId());
                        } else if (ClientType.EMERGENCY.toString().equals(oAuth2Client.getClientType())) {
                            classifiedClients.getEmergencyClients().add(oAuth2Client.getClientId());
                        } else if ("tenant_admin_client".equals(oAuth2Client.getClientId())) {
                            classifiedClients.getSpecialScopedAndInternalClients().add(oAuth2Client.getClientId());
                        } else {
                            classifiedClients.getOtherClients().add(oAuth2Client.getClientId());
                        }
                    }
                });

        Set<String> foundClients = oAuth2Clients.stream()
                .map(OAuth2Client::getClientId)
                .collect(Collectors.toSet());

        // Not-found means requested but not fetched. For example, a request {a,b} with only a
        // fetched gives {b}. Fetched clients that were not requested, as on the reset-all path,
        // never appear here.
        classifiedClients.getNotFoundClients().addAll(
                CollectionUtils.subtract(originalClientSet, foundClients));

        return classifiedClients;
    }

    private void validateAgainstIncompleteTask(AsyncTask task, TenantResources deletables) {
        switch (task.getType()) {
            // An incomplete tenant deletion conflicts with every request, whatever it asks to
            // delete.
            case DELETE_TENANT -> throw AsyncTaskConflictException.withConflictingDeleteTenantTask(
                  task.getTaskId().toString());
            case DELETE_DIRECTORY -> {
                // A directory task conflicts only when its object id is among the directory ids
                // collected for this request.
                if(deletables.getDirectoryIds().contains(task.getObjectId())) {
                    throw
                          AsyncTaskConflictException.withConflictingDeleteDirectoryTask(task.getTaskId().toString(),
                                task.getObjectId());
                }
            }
            case DELETE_TENANT_RESOURCES, DELETE_API_CLIENTS, DELETE_EMERGENCY_CLIENTS, DELETE_API_TOKENS -> {
                // For delete_tenant_resources or delete_clients tasks, we need to check if the ids in the task and deletables provided by
                // the request are already being deleted.
                TenantResources taskDeletables = TenantResources.fromMap(task.getObjectDetails());

                // The task's own ids are rebuilt from its object details and intersected with this
                // request's ids in each of the four categories. Any overlap at all is a conflict,
                // and the exception carries every overlap.
                Set<String> idpsAlreadyBeingDeleted = Utils.setIntersection(taskDeletables.getIdpIds(), deletables.getIdpIds());
                Set<String> directoriesAlreadyBeingDeleted =
                      Utils.setIntersection(taskDeletables.getDirectoryIds(), deletables.getDirectoryIds());
                Set<String> clientsAlreadyBeingDeleted =
                      Utils.setIntersection(taskDeletables.getClientIds(), deletables.getClientIds());
                Set<String> tokensAlreadyBeingDeleted =
                      Utils.setIntersection(taskDeletables.getTokenIds(), deletables.getTokenIds());

                if (!(idpsAlreadyBeingDeleted.isEmpty() && directoriesAlreadyBeingDeleted.isEmpty() && clientsAlreadyBeingDeleted.isEmpty()
                      && tokensAlreadyBeingDeleted.isEmpty())) {

                    throw AsyncTaskConflictException.withConflictingDeleteTenantResourcesTask(task.getTaskId().toString(), task.getType(),
                                                                                              idpsAlreadyBeingDeleted,
                                                                                              directoriesAlreadyBeingDeleted,
                                                                                              clientsAlreadyBeingDeleted,
                                                                                              tokensAlreadyBeingDeleted);
                }
            }
            // Other task types never block a deletion request.
            default -> {
            }
        }
    }

    private static boolean isEmpty(TenantResources tenantResources) {
        // True for null, or when all four id collections are null or empty.
        return Objects.isNull(tenantResources)
               || (CollectionUtils.isEmpty(tenantResources.getIdpIds()) && CollectionUtils.isEmpty(tenantResources.getDirectoryIds())
                   && CollectionUtils.isEmpty(tenantResources.getClientIds()) && CollectionUtils.isEmpty(tenantResources.getTokenIds()));
    }
}
