/*
 * Declares the asynchronous audit operations for access-control entities: each method takes the
 * changed object, plus a type or message, and returns a future instead of blocking the caller.
 * Results are wrapped in Optional, so an implementation can complete with an empty value when no
 * record is produced. The audit overloads cover entity events keyed by Audit.Type, while the named
 * methods cover OAuth2 flow events described by a free-text message, such as the texts in
 * AuditMessages.
 */
package com.vmware.vidm.accesscontrol.audit;

import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.TenantInfo;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.Audit;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface AuditService {


    CompletableFuture<Optional<Audit>> audit(RuleSet ruleSet, Audit.Type action);

    /**
     * Batch form: one future covers the whole list and yields a collection rather than an
     * Optional.
     */
    CompletableFuture<Collection<Audit>> audit(List<RuleSetAssociation> ruleSetAssociations, Audit.Type type);

    CompletableFuture<Optional<Audit>> audit(OAuth2Client authClient, Audit.Type action);

    CompletableFuture<Optional<Audit>> audit(OAuth2AppTemplate oAuth2AppTemplate, Audit.Type action);

    CompletableFuture<Optional<Audit>> audit(TenantInfo tenantInfo, Audit.Type action);

    CompletableFuture<Optional<Audit>> audit(Role role, Audit.Type action);

    /**
     * The flow-event methods complete with an Action rather than an Audit, unlike the entity
     * overloads.
     */
    CompletableFuture<Optional<Action>> auditActivation(OAuth2Client authClient, String message);

    CompletableFuture<Optional<Action>> auditSecretRetire(OAuth2Client authClient, String message);

    CompletableFuture<Optional<Action>> auditAuthorize(AuthorizeRequest authorizeRequest, OAuth2Client authClient, String message);

    /**
     * username may be null, for example when no user is tied to the revoked token.
     */
    CompletableFuture<Optional<Action>> auditTokenRevoke(String tokenId, OAuth2Client authClient, @Nullable String username, String message, String tenantId);

    /**
     * Takes no OAuth2Client, unlike auditAuthorize.
     */
    CompletableFuture<Optional<Action>> auditAuthorizeFailure(AuthorizeRequest authorizeRequest, String message);

    CompletableFuture<Optional<Audit>> auditResourceGroup(ResourceGroup resourceGroup, Audit.Type action);

    /**
     * Takes an explicit AuditContext, as auditResetRoles does, where every other method takes
     * none.
     */
    CompletableFuture<Optional<Audit>> auditRoleAssignment(RoleAssignment roleAssignment, Subject subject, Audit.Type action, AuditContext auditContext);

    CompletableFuture<Optional<Audit>> auditResetRoles(String tenantId, Subject subject, AuditContext auditContext);

    CompletableFuture<Optional<Audit>> auditTestLoginToken(final TestLoginToken testLoginToken, final Audit.Type action);
}
