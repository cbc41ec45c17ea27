/*
 * Looks users up through the SCIM fetcher and turns each returned User into a UserContext holding
 * a UUID, a domain, a username, a role, group ids and a flat string attribute map. Lookups return
 * futures, and the conversion in toUserContext runs on the federation executor instead of the
 * thread that completed the lookup. A separate path reads one attribute by user id through the
 * tenant's UserOperations and builds no context.
 */
package com.vmware.vidm.federation.user;

import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.auth.common.user.ScimUserFetcher;
import com.vmware.vidm.auth.common.user.User;
import com.vmware.vidm.auth.common.user.UserOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.login.context.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class UserFetcher {
    private static final Logger log = LoggerFactory.getLogger(UserFetcher.class);

    private final ScimUserFetcher scimUserFetcher;
    private final ContextPassingExecutor executor;
    private final OperationsProvider<UserOperations> userOperationsProvider;

    @Autowired
    public UserFetcher(ScimUserFetcher scimUserFetcher,
                       @Qualifier("userOperationsProvider") OperationsProvider<UserOperations> userOperationsProvider,
                       @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.scimUserFetcher = scimUserFetcher;
        this.executor = executor;
        this.userOperationsProvider = userOperationsProvider;
    }

    /**
     * Passes the attribute name, the value and filterInDomains straight to the SCIM fetcher, then
     * converts the result. A failed lookup or a failed conversion fails the returned future.
     */
    public CompletableFuture<UserContext> fetchUser(
            String tenantId, String userAttributeName, String userAttributeValue, List<String> filterInDomains) {
        return scimUserFetcher.fetchUser(tenantId, userAttributeName, userAttributeValue, filterInDomains)
                              .thenApplyAsync(this::toUserContext, executor);
    }

    /**
     * The UUID is sent as its string form, and includeGroups is forwarded unchanged to the SCIM
     * fetcher.
     */
    public CompletableFuture<UserContext> fetchUserById(String tenantId, UUID userUuid, boolean includeGroups) {
        log.debug("Received fetchUserById call for {}, include groups? {}", userUuid, includeGroups);
        return scimUserFetcher.getUserById(tenantId, userUuid.toString(), includeGroups)
                              .thenApplyAsync(this::toUserContext, executor);
    }

    /**
     * Convenience overload that always passes includeGroups as false.
     */
    public CompletableFuture<UserContext> fetchUserById(String tenantId, UUID userUuid) {
        return fetchUserById(tenantId, userUuid, false);
    }

    public CompletableFuture<Optional<String>> getUserAttributeById(String tenantId, UUID userId, String userAttribute) {
        log.info("Received getUserAttributeById call for {}", userId);
        // Resolves the tenant's UserOperations first and then composes the attribute lookup on it,
        // so a failure in either step fails the returned future.
        return this.userOperationsProvider.forTenant(tenantId).
            thenCompose(userOperations -> userOperations.getUserAttributeByUserIdAndAttributeName(tenantId, userId, userAttribute));
    }

//    <------------ General ------------>

    public UserContext toUserContext(User user) {
        // Id and username are copied as they are. Email, UPN, external id and employee id are
        // trimmed, with null becoming "", so those four keys are always present.
        log.debug("Found user with id: {}", user.getId());
        Map<String, String> fetchedAttributes = new HashMap<>();

        fetchedAttributes.put(UserAttributeName.ID, user.getId());
        fetchedAttributes.put(UserAttributeName.USERNAME, user.getUserName());
        fetchedAttributes.put(UserAttributeName.EMAIL, StringUtils.trimToEmpty(user.getEmail()));
        fetchedAttributes.put(UserAttributeName.USER_PRINCIPAL_NAME, StringUtils.trimToEmpty(user.getUserPrincipalName()));
        fetchedAttributes.put(UserAttributeName.EXTERNAL_ID, StringUtils.trimToEmpty(user.getExternalId()));
        fetchedAttributes.put(UserAttributeName.EMPLOYEE_ID, StringUtils.trimToEmpty(user.getEmployeeId()));
        // The row id and the domain keys are added only when present, and the domain must also be
        // non-blank, so readers must treat both keys as optional.
        Optional.ofNullable(user.getLegacyRowId()).ifPresent(rowId -> fetchedAttributes.put(UserAttributeName.USER_ROW_ID, rowId.toString()));

        Optional.ofNullable(user.getUserDomain()).filter(StringUtils::isNotBlank)
          .ifPresent(domain -> fetchedAttributes.put(UserAttributeName.DOMAIN, domain));

        // prehire is stored only when true, as the string "true"; a missing key means false.
        if (user.isPrehire()) {
          fetchedAttributes.put(UserAttributeName.PRE_HIRE, String.valueOf(user.isPrehire()));
        }

        // UUID.fromString throws IllegalArgumentException when the id is not a UUID, and that
        // fails the surrounding future.
        return new UserContext.Builder()
                .withUserUuid(UUID.fromString(user.getId()))
                .withDomain(user.getDisplayDomain())
                .withUsername(user.getUserName())
                .withRole(mapToRole(user))
                .withGroupUuids(user.getGroupIds())
                .withUserAttributes(fetchedAttributes)
                .build();
    }

    /**
     * Operator takes precedence when both the operator and administrator flags are set; every
     * other user gets USER.
     */
    private UserRole mapToRole(User user) {
        if (user.isOperator()) {
            return UserRole.OPERATOR;
        } else if (user.isAdministrator()) {
            return UserRole.ADMINISTRATOR;
        } else {
            return UserRole.USER;
        }
    }
}
