/*
 * Builds and publishes one audit action for each user identifier submission at login.
 * auditUserInput starts an ActionBuilder from the current audit context and records the tenant,
 * the raw input as object name and the login context id as object id. It then attaches a map of
 * string metadata and, when a user was resolved, actor fields, and publishes with a five-second
 * timeout. The publish future is dropped, so callers don't wait for publication and see no publish
 * failure.
 */
package com.vmware.vidm.auth.common.audit;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.ActionBuilder;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.auth.common.user.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class UserInputAuditService {
    private static final Logger logger = LoggerFactory.getLogger(UserInputAuditService.class);

    /**
     * Five seconds converted to 5000, passed to the publisher together with TimeUnit.MILLISECONDS.
     */
    static final long PUBLISH_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    // metadata keys
    static final String KEY_LOGIN_USER_INPUT = "userInput";
    static final String KEY_DOMAIN_SELECTION = "domainSelection";
    static final String KEY_ACTOR_EXTERNAL_ID = "actorExternalId";
    static final String KEY_DEVICE_TYPE = "deviceType";

    /**
     * Object type set on every action this service builds.
     */
    public static final String ACTION_TYPE_LOGIN_BY_USER_IDENTIFIER = "LOGIN_BY_USER_IDENTIFIER";
    /**
     * Holds "true" or "false" from String.valueOf(isSuccess).
     */
    public static final String KEY_SUCCESS = "success";
    private AuditStatistician auditStatistician;
    private AuditEventPublisher auditEventPublisher;

    @Autowired
    public UserInputAuditService(final AuditStatistician auditStatistician,
                                 final AuditEventPublisher auditEventPublisher) {
        this.auditEventPublisher = auditEventPublisher;
        this.auditStatistician = auditStatistician;
    }

    /**
     * @param userInput   userInput(provide username or email)
     * @param domainInput   select domain or input domain
     */
    public void  auditUserInput(final String tenantId, final String contextId, final boolean isSuccess,
                                final String userInput, final Optional<String> domainInput,
                                final Optional<User> userOptional,
                                final String message) {
        // The builder starts from what the audit context fills in; the later with* calls then set
        // the object type, tenant, object fields and values.
        final AuditContext auditContext = AuditContext.getOrCreate();
        final ActionBuilder actionBuilder = auditContext.fill(new ActionBuilder())
                .withObjectType(ACTION_TYPE_LOGIN_BY_USER_IDENTIFIER);

        final Map<String, String> values = new HashMap<>();
        values.put(KEY_SUCCESS, String.valueOf(isSuccess));
        // The device type key is added only when the context has one, so otherwise it is absent
        // rather than null.
        Optional.ofNullable(auditContext.getDeviceType()).ifPresent(deviceType -> values.put(KEY_DEVICE_TYPE, deviceType));
        values.put("message", message);
        actionBuilder.withTenantId(tenantId)
                .withObjectName(userInput)
                .withObjectId(contextId);
        values.put(KEY_LOGIN_USER_INPUT, userInput);
        domainInput.ifPresent(domain -> values.put(KEY_DOMAIN_SELECTION, domain));

        // Actor fields are set only for a resolved user. UUID.fromString throws
        // IllegalArgumentException when the id is not a UUID string, which ends the call before
        // anything is published.
        userOptional.ifPresent(user -> {
            actionBuilder.withActorId(user.getLegacyRowId())
                    .withActorUuid(UUID.fromString(user.getId()))
                    .withActorDomain(user.getUserDomain())
                    .withActorUserName(user.getUserName());
        });
        // Optional.map yields empty when getExternalId returns null, so the external id key
        // appears only when both the user and its external id exist.
        userOptional.map(User::getExternalId).ifPresent(externalId -> values.put(KEY_ACTOR_EXTERNAL_ID, externalId));

        // set audit event values
        actionBuilder.withValues(values);

        // The timestamp is applied just before build, after all fields and values are set.
        Action action = actionBuilder.timestamped().build();
        logger.debug("Publishing userIdentifierInput action event - [TenantId:{}, contextId:{}, Success:{} " +
                        "ErrorMessage:{}]",
                tenantId, contextId, isSuccess, message);
        publishAsync(action);
    }

    /**
     * Counts the attempt before publishing, so the count includes events that later time out or
     * fail.
     */
    private <T extends DocumentBase> CompletableFuture<Optional<T>> publishAsync(T event) {
        auditStatistician.incrementGenerateAttempts();
        return auditEventPublisher.publish(event, PUBLISH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
}
