/*
 * Renders the username form for a tenant by delegating to UserInputRenderHelper and returns its
 * completion future unchanged.
 */
package com.vmware.vidm.auth.common;

import io.vertx.ext.web.RoutingContext;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolves user identifier input of user in provided routing context.
 *
 */
@Component
@ParametersAreNonnullByDefault
public class UserIdentifierInputResolver {

    /**
     * Sole collaborator; both overloads end in its renderUsernameForm call.
     */
    private final UserInputRenderHelper userInputRenderHelper;

    @Autowired
    public UserIdentifierInputResolver(UserInputRenderHelper userInputRenderHelper) {
        this.userInputRenderHelper = userInputRenderHelper;
    }

    public CompletableFuture<Void> promptForUserIdentifier(RoutingContext context,
                                                           String configTenant,
                                                           String programRefId,
                                                           boolean requestForGroupAttributes, UUID clearIdentifierContext) {

        // Every argument is passed through unchanged, including the group-attributes flag and
        // clearIdentifierContext.
        return userInputRenderHelper.renderUsernameForm(context, configTenant, programRefId,
                                                        requestForGroupAttributes, clearIdentifierContext);
    }

    public CompletableFuture<Void> promptForUserIdentifier(RoutingContext context,
                                                           String tenant,
                                                           String programRefId, UUID clearIdentifierContext) {

        // Defaults requestForGroupAttributes to false and is otherwise identical to the
        // five-argument method.
        return promptForUserIdentifier(context, tenant, programRefId, false, clearIdentifierContext);
    }
}
