/*
 * Declares the asynchronous SCIM user and group lookups that a backend supplies, each answering
 * with a CompletableFuture, and shares one error mapper among them. Implementations such as
 * UserGroupScimOperations call handleScimExceptions inside exceptionally stages. That mapper turns
 * not-found, unauthorized and bad-request responses into this module's SCIM exceptions and wraps
 * anything else in ServiceCommunicationException.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.http.client.exception.ScUnauthorizedException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for SCIM user and group lookups. The source constants are the values matched by the
 * usergroup.query.source property.
 */
public abstract class ScimOperations {
    /**
     * One logger, named after the base class, serves every subclass. Their messages therefore
     * appear under ScimOperations.
     */
    protected static final Logger log = LoggerFactory.getLogger(ScimOperations.class);

    public static final String USERGROUP_SOURCE_REMOTE_SAAS = "remote_saas";
    public static final String USERGROUP_SOURCE_REMOTE_USERGROUP = "remote_usergroup";

    public abstract CompletableFuture<ScimUser> getScimUserInfo(final String tenantId, UUID userId, List<String> attributes);

    public abstract CompletableFuture<ScimUsers> getScimUserInfo(final String tenantId, String userName, @Nullable String domain, List<String> attributes);

    public abstract CompletableFuture<ScimUsers> getScimUserInfo(final String tenantId, String userName, @Nullable String domain, List<String> attributes, List<String> customSchemaExtensionTypes);

    public abstract CompletableFuture<ScimUsers> getUsersByIds(String tenantId, List<String> ids);

    public abstract CompletableFuture<ScimGroups> getGroupsByIds(final String tenantId, final List<String> ids);

    public abstract CompletableFuture<List<String>> getScimUserAttributes(@Nonnull String tenantId);

    /**
     * Always throws, never returns. It logs only when userId is non-null and matches types on the
     * cleansed throwable. 404 and 401 both become ScimUserNotFoundException, 400 becomes
     * ScimInvalidRequest, and anything unmatched becomes ServiceCommunicationException.
     */
    protected <T> T handleScimExceptions(String userId, Throwable e) {
        // Every path throws, so no value of the type parameter T is ever produced. T only lets a
        // caller write exceptionally(ex -> handleScimExceptions(id, ex)) on a future of any result
        // type. A null userId, as passed for id-list and list lookups, skips the error log.
        Throwable cause = ExceptionUtils.cleanse(e);
        if(userId != null) {
            log.error("Could not get scim user details - {}", userId, cause);
        }
        if (cause instanceof ScNotFoundException) {
            throw ScimUserNotFoundException.notFound();
        } else if(cause instanceof UserNotFoundException) {
            // A UserNotFoundException keeps its own type and message rather than being mapped to
            // ScimUserNotFoundException.
            throw (UserNotFoundException) cause;
        } else if (cause instanceof ScUnauthorizedException) {
            throw ScimUserNotFoundException.notFound();
        } else if (cause instanceof ScBadRequestException) {
            throw ScimInvalidRequest.badUserRequest(cause);
        }
        throw new ServiceCommunicationException(cause);
    }

}
