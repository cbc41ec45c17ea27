/*
 * Creates and deletes the service users tied to OAuth2 clients, as asynchronous chains whose steps
 * run on the business-operations executor. Both creation paths share createServiceUser, which
 * packs the client id and scopes into a request and hands it to ServiceUserStopGapOperations. One
 * path stores the new user's id and UUID on the client, the other returns them joined as id:uuid.
 * Deletion reads the UUID from the second colon-separated field of the client's legacy identifier.
 * Failures are logged and rethrown as a small set of domain exceptions through
 * handleExceptionForUserCreation or handleException.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.ScimUnauthorizedException;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.UserAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.UserCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.UserDeletionFailedException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.operations.serviceuser.OAuth2ClientIdTypeInfo;
import com.vmware.vidm.accesscontrol.operations.serviceuser.ServiceUserStopGapOperations;
import com.vmware.vidm.accesscontrol.operations.serviceuser.UserInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import io.netty.handler.ssl.SslClosedEngineException;

import jakarta.annotation.Nonnull;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service responsible for creating a user required for client credentials flow.
 * 
 *
 */
@Nonnull
@Service
public class ClientCredentialsUserService {

    private final static Logger log = LoggerFactory.getLogger(ClientCredentialsUserService.class);

    private ServiceUserStopGapOperations serviceUserOperations;

    private ContextPassingExecutor executor;

    @Autowired
    public ClientCredentialsUserService(ServiceUserStopGapOperations serviceUserStopGapOperations,
            @Qualifier(BusinessAutoConfiguration.BUSINESS_OPERATIONS_EXECUTOR)
            ContextPassingExecutor executor) {
        this.executor = executor;
        this.serviceUserOperations = serviceUserStopGapOperations;
    }

    /**
     * Create a service user for Service To Service communication.
     * 
     * @param oAuth2Client - the OAuth2 client
     * 
     * @return CompletableFuture of oAuth2Client
     */
    public CompletableFuture<OAuth2Client> createUserForClientCredentialsFlow(OAuth2Client oAuth2Client) {
        // The mapping step runs on executor rather than on the thread that completed the gateway
        // call; a uuid string that UUID.fromString cannot parse throws here and ends up as
        // UserCreationFailedException.
        return createServiceUser(oAuth2Client, oAuth2Client.getTenantId())
                .thenApplyAsync(userInfo -> {
                    log.debug("Successfully created service user for oauth2 client {} ", oAuth2Client.getClientId());
                    // The client passed in is modified in place, and that same object completes
                    // the returned future.
                    oAuth2Client.setLegacyUserIdentifier(userInfo.getIdUser(), UUID.fromString(userInfo.getUuid()));
                    return oAuth2Client;
                }, executor)
                .exceptionally(e -> handleExceptionForUserCreation(e, oAuth2Client,
                        oAuth2Client.getTenantId()));
    }

    /**
     * Delete the service user which is associated with a client credentials client.
     * 
     * @param oAuth2Client - the OAuth2 client
     * @return CompletableFuture of oAuth2Client
     */
    public CompletableFuture<OAuth2Client> deleteUserCreatedForClientCredentialsClient(OAuth2Client oAuth2Client) {
        // For an identifier such as 42:<uuid>, split gives [42, <uuid>] and index 1 is the UUID;
        // an identifier with no colon, or a null one, throws here, which skips the SCIM delete and
        // ends in UserDeletionFailedException.
        return CompletableFuture.supplyAsync(() -> {
            String legacyUserIdentifier = oAuth2Client.getLegacyUserIdentifier();
            return legacyUserIdentifier.split(":")[1];
        }, executor)
        .thenComposeAsync(userUUID -> serviceUserOperations.deleteScimUser(oAuth2Client.getTenantId(),
                UUID.fromString(userUUID)), executor)
        .thenCompose(ignored -> {
            log.debug("Sucessfully deleted a user for client credentials client {}", oAuth2Client.getClientId());
            return CompletableFuture.completedFuture(oAuth2Client);
        }).exceptionally(e -> handleException(oAuth2Client.getClientId(), e));
    }

    /**
     * Create a service user when OAuth2 client tenant differs from the tenant passed in request.
     * 
     * @param oAuth2Client oAuth2Client
     * @param tenantId tenant in which the user is created
     * @return createdUserCredentials
     */
    public CompletableFuture<String> createUserWhenTenantDiffersFromClientTenant(OAuth2Client oAuth2Client, String tenantId) {
        // Unlike the method above, the client is left unchanged; the user's id, a colon and its
        // UUID are concatenated, so id 42 gives 42:<uuid>.
        return createServiceUser(oAuth2Client, tenantId)
                .thenApplyAsync(userInfo -> {
                    log.debug("Successfully created service user for oauth2 client {} ", oAuth2Client.getClientId());
                    return StringUtils.join(userInfo.getIdUser(), ":", UUID.fromString(userInfo.getUuid()));
                }, executor)
                .exceptionally(e -> handleExceptionForUserCreation(e, oAuth2Client,
                        tenantId));
    }

    /**
     * Creates a service user by calling the createServiceUser in ServiceUserStopGapOperations class.
     * 
     * @param oAuth2Client OAuth2Client
     * @param tenantId tenant id
     * @return CompletableFuture of userInfo
     */
    private CompletableFuture<UserInfo> createServiceUser(OAuth2Client oAuth2Client, String tenantId) {
        // Even building the request runs on executor, and thenComposeAsync then hands it to the
        // gateway; the tenant passed in, which need not be the client's own, decides where the
        // user is created.
        return CompletableFuture.supplyAsync(() -> new OAuth2ClientIdTypeInfo()
                .withClientId(oAuth2Client.getClientId())
                .withScope(oAuth2Client.getScopes()), executor)
                .thenComposeAsync(oAuth2ClientInfo -> serviceUserOperations
            .createServiceUser(tenantId, oAuth2ClientInfo), executor);
    }

    /**
     * Only the two known causes get specific log lines; every path, unknown errors included,
     * throws UserCreationFailedException, and throwing inside exceptionally completes the returned
     * future exceptionally. The generic return type lets it stand in for any future's value type.
     */
    private <T> T handleExceptionForUserCreation(Throwable e, OAuth2Client oAuth2Client, String tenantId) {
        Throwable throwable = ExceptionUtils.cleanseTop(e);
        if (throwable instanceof UserCreationFailedException) {
            log.error("Creating a user failed for client {}", oAuth2Client.getClientId());
        } else if (throwable instanceof UserAlreadyExistsException) {
            log.error("User already exists for oauth2client : {}, tenantId : {}", oAuth2Client.getClientId(), tenantId);
        }
        throw new UserCreationFailedException();
    }

    /**
     * Maps a deletion failure to what callers see: SCIM not-found and unauthorized errors are
     * rebuilt, a closed SSL engine becomes DependentServiceNotAvailableException carrying its
     * cause, and anything else becomes UserDeletionFailedException.
     */
    private <T> T handleException(String clientId, Throwable e) {
        Throwable throwable = ExceptionUtils.cleanse(e);

        if (throwable instanceof ScimUserNotFoundException) {
            log.error("User to be deleted is not found for OAuth2 Client {}", clientId);
            throw ScimUserNotFoundException.notFound();
        }

        if (throwable instanceof ScimUnauthorizedException) {
            log.error("Delete user request is unauthorized for OAuth2 Client {}", clientId);
            throw ScimUnauthorizedException.unauthorized(throwable.getMessage());
        }

        if (throwable instanceof SslClosedEngineException) {
            log.warn("Failed to delete user for client {} due to SslEngine error.", clientId);
            throw new DependentServiceNotAvailableException(throwable.getCause());
        }

        log.error("Failed to delete user for client credentials client {}", clientId);
        throw new UserDeletionFailedException();
    }

}
