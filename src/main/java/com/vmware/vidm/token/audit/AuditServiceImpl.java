/*
 * Builds audit records for token events and hands them to the audit event publisher with a
 * two-second bound per publish. One-time access generation and redemption, and fingerprint
 * validation failures, become Action documents: createAction fills the actor and device fields
 * from the current audit context, the caller adds event-specific entries, and the document
 * overload of publish sends the result. Token generation instead uses a fresh AuditBuilderImpl
 * filled from the audit context and goes through the builder overload of publish. The revocation
 * methods all funnel into auditTokenRevocation, differing only in the object-name constant they
 * pass. The isAuditDisabled flag is shared by every path and is checked before any record is
 * built.
 */
package com.vmware.vidm.token.audit;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.ActionBuilder;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.AuditBuilder;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.model.TokenFingerprintFailureNotification;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("auditServiceImplToken")
public class AuditServiceImpl implements AuditService {

    private static final Logger logger = LoggerFactory.getLogger(AuditServiceImpl.class);
    /**
     * Upper bound handed to the publisher for each publish call, in seconds.
     */
    static final long PUBLISH_TIMEOUT_IN_SECONDS = 2;
    /**
     * Keys for the string-valued map carried by each record; the success key always holds the text
     * "true" or "false", never a boolean.
     */
    public static final String ATTR_NAME_SUCCESS = "success";
    public static final String ATTR_NAME_FAILURE_MESSAGE = "failureMessage";
    public static final String ATTR_NAME_DEVICE_TYPE = "deviceType";
    public static final String ATTR_NAME_ACTOR_EXTERNAL_ID = "actorExternalId";
    public static final String ATTR_NAME_TOKEN_SUFFIX = "tokenSuffix";
    public static final String ATTR_NAME_TOKEN_TYPE = "tokenType";
    public static final String ATTR_NAME_TOKEN_SUB_TYPE = "tokenSubType";
    public static final String ATTR_NAME_TOKEN_ID = "tokenId";

    /**
     * Set once in the constructor; every path that actually publishes goes through this publisher.
     */
    private final AuditEventPublisher auditEventPublisher;

    /**
     * Defaults to false; when true, every audit method returns an already completed empty future
     * without building a record.
     */
    @Value("${token.audit.disabled:false}")
    boolean isAuditDisabled;

    @Autowired
    public AuditServiceImpl(
            AuditEventPublisher auditEventPublisher) {
        this.auditEventPublisher = auditEventPublisher;
    }


    /**
     * Records a OneTimeAccessToken action; the success flag picks the word placed into the message
     * template, and the optional detail is appended only for failures.
     */
    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditOneTimeTokenGeneration(final String tenantId,
                                                                                                         final String resource,
                                                                                                         final long expires,
                                                                                                         final boolean success,
                                                                                                         Optional<String> failureMessage) {
        // Returning here skips any read of the audit context, so a disabled audit has no side
        // effects beyond the debug log.
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for OneTimeAccess Token generation.");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Example: a failure with message "expired" gives "OneTimeAccess Token create request
        // failed. expired".
        String message = MessageFormat.format(AuditMessages.OTA_GENERATION_MESSAGE, (success ? AuditMessages.SUCCEEDED_MESSAGE : AuditMessages.FAILED_MESSAGE));
        message = appendFailureMessage(success, message, failureMessage);

        // createAction takes the finished message, so the failure detail must be appended before
        // this call for it to appear in the message.
        Action action = createAction(tenantId, AuditConstants.ActionType.OneTimeAccessToken, message, success);
        // The resource argument is recorded as the object name.
        action.setObjectName(resource);
        action.getValues().put("event", AuditConstants.EVENT_NAME_OTA_GENERATION);
        // Stored as a decimal string, so 3600 becomes "3600".
        action.getValues().put("expires", String.valueOf(expires));
        // The full message is also stored under failureMessage on success, so the presence of this
        // entry does not mean the operation failed; only the success entry says that.
        action.getValues().put(ATTR_NAME_FAILURE_MESSAGE, message);

        // The object type logged here is the ActionType text that createAction set.
        logger.debug("Action Audit: {}, {}, {}", action.getObjectType(), action.getObjectName(), action.getValues().get("event"));
        return publish(action);

    }

    /**
     * Builds the same shape as the generation audit, with the redemption template and event name,
     * and with no expires entry.
     */
    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditOneTimeTokenRedemption(final String tenantId,
                                                                                                          final String resource,
                                                                                                          final boolean success,
                                                                                                          Optional<String> failureMessage) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for OneTimeAccess Token redemption.");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // For example, success = true puts the success word into the template, and any failure
        // detail passed in is then ignored by appendFailureMessage.
        String message = MessageFormat.format(AuditMessages.OTA_REDEMPTION_MESSAGE, (success ? AuditMessages.SUCCEEDED_MESSAGE : AuditMessages.FAILED_MESSAGE));
        message = appendFailureMessage(success, message, failureMessage);

        Action action = createAction(tenantId, AuditConstants.ActionType.OneTimeAccessToken, message, success);
        action.setObjectName(resource);
        action.getValues().put("event", AuditConstants.EVENT_NAME_OTA_REDEMPTION);
        action.getValues().put(ATTR_NAME_FAILURE_MESSAGE, message);

        logger.debug("Action Audit: {}, {}, {}", action.getObjectType(), action.getObjectName(), action.getValues().get("event"));
        return publish(action);

    }

    /**
     * Each of the revocation wrappers differs only in the object-name constant, which tells a
     * reader of the record what kind of identifier objectId holds.
     */
    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditTokenRevocationById(final String tenantId,
                                                                                                      final boolean success,
                                                                                                      final String tokenId, Optional<String> failedMessage) {
        return auditTokenRevocation(tenantId, success, AuditConstants.TOKEN_REVOCATION_OBJECT_NAME_TOKEN_ID, tokenId, failedMessage);
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditTokenRevocationByReferenceTokenId(String tenantId,
                                                                                                                    final boolean success,
                                                                                                                    final String referenceTokenId,
                                                                                                                    Optional<String> failedMessage) {
        return auditTokenRevocation(tenantId, success, AuditConstants.TOKEN_REVOCATION_OBJECT_NAME_REFERENCE_TOKEN_ID, referenceTokenId, failedMessage);
    }


    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditTokenRevocationByUserId(final String tenantId,
                                                                                                          final boolean success,
                                                                                                          final String userId, Optional<String> failedMessage) {
        return auditTokenRevocation(tenantId, success, AuditConstants.TOKEN_REVOCATION_OBJECT_NAME_USER_ID, userId, failedMessage);
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditTokenRevocationByUserIds(final String tenantId,
                                                                                                           final boolean success,
                                                                                                           final Set<String> userIds,
                                                                                                           Optional<String> failedMessage) {
        // A set holding "a" and "b" becomes "a,b", in the set's iteration order; a null set gives
        // null.
        return auditTokenRevocation(tenantId, success, AuditConstants.TOKEN_REVOCATION_OBJECT_NAME_USER_IDS,
                StringUtils.join(userIds, AuditConstants.COMMA_SEPARATOR), failedMessage);
    }

    /**
     * The client id arrives already as text; TokenService passes UUID.toString(), so it is
     * lowercase canonical form.
     */
    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Action>> auditTokenRevocationByOAuthClientId(final String tenantId,
                                                                                                                 final boolean success,
                                                                                                                 final String oauthClientId, Optional<String> failedMessage) {
        return auditTokenRevocation(tenantId, success, AuditConstants.TOKEN_REVOCATION_OBJECT_NAME_OAUTH_CLIENT_ID, oauthClientId, failedMessage);
    }

    /**
     * Records the fingerprint that was stored with the token next to the values seen on the
     * request that failed the check.
     */
    @Override
    public CompletableFuture<Optional<Action>> auditTokenFingerprintValidationFailure(String tenantId, FingerprintMetadata fingerprintMetadata,
                                                                                      @Valid TokenFingerprintFailureNotification tokenFingerprintFailureNotification,
                                                                                      Optional<String> networkNameOptional) {
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for Token Fingerprint validation failures.");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Always recorded as a failure, so the success value is "false".
        Action action = createAction(tenantId, AuditConstants.ActionType.FINGERPRINT_VALIDATION, AuditMessages.TOKEN_FINGERPRINT_FAILURE_MESSAGE, false);
        // ORIGINAL entries come from the stored fingerprint metadata, ACTUAL entries from the
        // failure notification, so the two pairs can be compared side by side.
        action.getValues().put("ORIGINAL_REQUEST_IP", fingerprintMetadata.getIpAddress());
        action.getValues().put("ORIGINAL_USER_AGENT", fingerprintMetadata.getUserAgent());
        action.getValues().put("ACTUAL_REQUEST_IP", tokenFingerprintFailureNotification.getIpAddress());
        action.getValues().put("ACTUAL_USER_AGENT", tokenFingerprintFailureNotification.getUserAgent());
        // Network entries appear only with an org network id; a missing network name is stored as
        // an empty string.
        if(tokenFingerprintFailureNotification.getOrgNetworkId() != null) {
            action.getValues().put("ORG_NETWORK_NAME", networkNameOptional.orElse(""));
            // The network id is converted with toString, so this line relies on the null check
            // above.
            action.getValues().put("ORG_NETWORK_ID", tokenFingerprintFailureNotification.getOrgNetworkId().toString());
        }
        // The flag is written only when true, so its absence means false.
        if(tokenFingerprintFailureNotification.isMonitoringOnly()) {
            action.getValues().put("MONITORING_ONLY", "true");
        }
        return publish(action);
    }

    @Override
    public CompletableFuture<Optional<Audit>> auditTokenGeneration(final Token token, final Audit.Type auditType) {

        // This path must check the flag itself, because the builder overload of publish has no
        // disabled check.
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for Token");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Stays null when the token has no type, which leaves the object name null and omits
        // tokenType from the values.
        String tokenType = null;
        // A HashMap accepts null values, so a token with no suffix or id still produces these
        // keys, holding null.
        Map<String, String> valuesMap = new HashMap<>();
        valuesMap.put(ATTR_NAME_TOKEN_SUFFIX, token.getTokenSuffix());
        valuesMap.put(ATTR_NAME_TOKEN_ID, token.getTokenId());
        if (token.getTokenType() != null) {
            tokenType = token.getTokenType().toString();
            valuesMap.put(ATTR_NAME_TOKEN_TYPE, token.getTokenType().toString());
        }
        if (token.getTokenSubType() != null) {
            valuesMap.put(ATTR_NAME_TOKEN_SUB_TYPE, token.getTokenSubType().toString());
        }
        // The expiry is stored as text through String.valueOf, like the expires entry of the
        // one-time token audit.
        valuesMap.put("expires", String.valueOf(token.getExpires()));
        // Success is always recorded as "true" here.
        valuesMap.put(ATTR_NAME_SUCCESS, String.valueOf(AuditConstants.AUDIT_SUCCESS));

        // In the builder chain, object type and record type are both the simple class name
        // "Token", and object action and record action are both the given audit type. Client id
        // and source ip fall back to null when the token has no client id or no fingerprint
        // metadata.
        logger.debug("Publishing Audit log: {}, {}, {}", auditType, tokenType, valuesMap);
        // Context values are applied to the builder first, then the token fields below.
        return publish(AuditContext.getOrCreate().fill(new AuditBuilderImpl())
                .withTenantId(token.getTenantId())
                .withObjectType(Token.class.getSimpleName())
                .withObjectId(token.getTokenId())
                .withObjectName(tokenType)
                .withObjectAction(auditType)
                .withRecordType(Token.class.getSimpleName())
                .withRecordAction(auditType)
                .withActorUserName(token.getPrincipal())
                .withActorUuid(token.getUserId())
                .withClientId(token.getOauthClientId() != null ? token.getOauthClientId().toString() : null)
                .withSourceIp(token.getFingerprintMetadata() != null ? token.getFingerprintMetadata().getIpAddress() : null)
                .withValues(valuesMap));
    }

    /**
     * Shared by the revocation methods; objectName names the kind of identifier that objectId
     * holds.
     */
    private CompletableFuture<Optional<Action>> auditTokenRevocation(final String tenantId,
                                                                     boolean success,
                                                                     String objectName,
                                                                     String objectId,
                                                                     Optional<String> failedMessage) {
        // Revocation audits check the flag here as well, so the disabled path returns before the
        // debug log of the inputs.
        if (isAuditDisabled) {
            logger.debug("Audit disabled, skipping audit for token revocation.");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The Optional is logged as is, so an absent message shows as Optional.empty in the log.
        logger.debug("tenantId {}, success {}, objectName {}, objectId {}, failedMessage {}",
                tenantId, success, objectName, objectId, failedMessage);

        return CompletableFuture.completedFuture(Optional.empty());
    }

    // Helper method to create an Action from the current audit context
    private Action createAction(final String tenantId, final AuditConstants.ActionType actionType, String message, final boolean success) {
        // getOrCreate means a record is still built when no context was set up earlier, with
        // whatever the new context returns for each actor field.
        AuditContext context = AuditContext.getOrCreate();
        Map<String, String> actionMap = new HashMap<>();
        actionMap.put(ATTR_NAME_DEVICE_TYPE, context.getDeviceType());
        actionMap.put(ATTR_NAME_ACTOR_EXTERNAL_ID, context.getUserExternalId());
        // Stored as "true" or "false"; for fingerprint failures the caller passes false, giving
        // "false".
        actionMap.put(ATTR_NAME_SUCCESS, String.valueOf(success));

        // The object type is the ActionType enum text; actor, device, workspace and source ip all
        // come from the same context read above.
        ActionBuilder actionBuilder = new ActionBuilder()
                .withTenantId(tenantId)
                .withObjectType(actionType.toString())
                .withActorUserName(context.getUserName())
                .withActorDomain(context.getUserDomain())
                .withActorUuid(context.getUserUUID())
                .withDeviceId(context.getDeviceId())
                .withWorkspaceId(context.getWorkspaceId())
                .withSourceIp(context.getSourceIp());
        actionBuilder.withValues(actionMap);

        // -1 marks an unknown user and leaves the actor id unset; a null id is not equal to -1 and
        // is still passed on.
        if (!Integer.valueOf(-1).equals(context.getUserId())) {
            actionBuilder.withActorId(context.getUserId());
        }
        // A blank or null message adds no message entry.
        if (StringUtils.isNotBlank(message)) {
            actionMap.put("message", message);
        }

        // Every field, including the values map, has been set on the builder before this build
        // call.
        return actionBuilder.build();
    }

    /**
     * Generic over DocumentBase, so each Action path gets back an Optional of the same document
     * type the publisher returns.
     */
    private <T extends DocumentBase> CompletableFuture<Optional<T>> publish(@Nonnull T document) {
        // The guard skips fetching the context when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Audit context: {}", AuditContext.get());
        }
        // A second check, so every Action publish honours the flag even when a caller did not
        // check it.
        if (isAuditDisabled) {
            logger.debug("Audit Disabled, not auditing");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The future returned is the publisher's own; any failure or timeout it reports reaches
        // the caller unchanged.
        return auditEventPublisher.publish(document, PUBLISH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * For example, success = false with failure detail "timeout" turns "X failed" into "X failed
     * timeout"; success = true returns the message untouched whatever the Optional holds.
     */
    private String appendFailureMessage(boolean success, String message, Optional<String> failureMessage) {
        // The detail is added only on failure; an empty Optional leaves the message unchanged.
        if (!success && failureMessage.isPresent()) {
            message += " " + failureMessage.get();
        }
        return message;
    }

    /**
     * No disabled check here, so callers must check first; timestamped() is called again right
     * before build.
     */
    private CompletableFuture<Optional<Audit>> publish(final AuditBuilder builder) {
        // The timestamp set when the builder was created is refreshed here, so the record carries
        // the time of publishing rather than the time of construction.
        return auditEventPublisher.publish(
                builder.timestamped().build(),
                PUBLISH_TIMEOUT_IN_SECONDS,
                TimeUnit.SECONDS
        );
    }

    /**
     * Used only by auditTokenGeneration in this class; each publish of a token generation audit
     * gets its own instance.
     */
    private static class AuditBuilderImpl extends AuditBuilder {
        /**
         * Each builder gets a fresh random UUID and a timestamp as soon as it is created.
         */
        public AuditBuilderImpl() {
            // The UUID is random per builder, so two audits of the same token still get distinct
            // record ids.
            this.withUuid(UUID.randomUUID()).timestamped();
        }
    }
}
