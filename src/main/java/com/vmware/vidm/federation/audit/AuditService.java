/*
 * Builds audit records for federation events and hands them to the audit event publisher: login
 * success and failure, logout, SAML validation, redirect denial and IdP discovery failure, plus
 * create, update and delete records for identity providers. Each event method fills an
 * ActionRequest and passes it to anAction, which merges the AuditContext, the auth token, the
 * login and user contexts and the auth method outcomes into one string map on an Action. publish
 * then sends the Action without waiting for the result. auditIdp goes through publishAuditEvent
 * instead, which serializes the IdP's fields and, for updates, records the old values of changed
 * fields, returning the publisher's future. Each send increments the statistician's attempt
 * counter first.
 */
package com.vmware.vidm.federation.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.ActionBuilder;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.AuditBuilder;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.cds.GlobalFeatureProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.internal.UserIdentifierTO;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.user.UserRole;
import com.vmware.vidm.federation.utils.FederationUtils;
import com.vmware.vidm.federation.utils.FederationValidationUtils;
import com.vmware.vidm.federation.utils.saml.SamlResponse;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.schema.XSString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The bean is registered under the name auditServiceFederation rather than the default derived
 * from the class name.
 */
@Component("auditServiceFederation")
@ParametersAreNonnullByDefault
public class AuditService {
    /**
     * Action type constants become the Action's object type through anAction, so they label which
     * kind of event a record describes.
     */
    public static final String ACTION_TYPE_SAML_VALIDATION = "SAML_VALIDATION";
    public static final String ACTION_TYPE_LOGIN = "LOGIN";
    public static final String ACTION_TYPE_LOGIN_BY_USER_IDENTIFIER = "LOGIN_BY_USER_IDENTIFIER";
    public static final String ACTION_TYPE_LOGIN_ERROR = "LOGIN_ERROR";
    public static final String ACTION_TYPE_LOGOUT = "LOGOUT";
    public static final String ACTION_TYPE_IDP_DISCOVERY_FAILURE = "IDP_DISCOVERY_FAILURE";
    public static final String ACTION_TYPE_REDIRECT_DENIED = "REDIRECT_DENIED";
    /**
     * Keys of the string values map that anAction attaches to every Action.
     */
    public static final String KEY_LOGIN_USER_HINT = "loginUserHint";
    public static final String KEY_LOGIN_USER_HINT_FORMAT = "loginUserHintFormat";
    public static final String KEY_LOGIN_USER_HINT_SOURCE = "loginUserHintSource";
    public static final String KEY_LOGIN_USER_DOMAIN_HINT = "loginUserDomainHint";
    public static final String KEY_FORCE_AUTH_REQUEST_CONTEXT_PARAM = "forceAuthRequestContext";
    public static final String KEY_FORCE_AUTH = "isForceAuth";
    public static final String KEY_LOCAL_LOGIN = "isLocalAdminLogin";
    public static final String KEY_ACTOR_EXTERNAL_ID = "actorExternalId";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_TOKEN_ID = "tokenId";
    public static final String KEY_AUTH_METHODS = "authMethods";
    public static final String KEY_SUCCESS_AUTH_METHODS = "successAuthMethods";
    public static final String KEY_FAILED_AUTH_METHODS = "failedAuthMethods";
    public static final String AUTH_METHOD_NAME_KEY = "authMethod";
    public static final String AUTH_FAIL_REASON_KEY = "reason";
    public static final String AUTH_FAILURE_MESSAGE = "failureMessage";
    public static final String KEY_REQUEST_PARAMS = "requestParams";
    public static final String KEY_REDIRECT_ON_LOGIN_FAILURE = "redirectOnFailedLogin";
    /**
     * Placeholder printed in the debug log when there is no login context or message.
     */
    public static final String N_A = "N/A";
    public static final String KEY_TOKEN_EXCHANGE_FLOW = "isTokenExchangeFlow";

    /**
     * Passed as the success flag of an ActionRequest and recorded as the "success" value.
     */
    public static final boolean SUCCESS = true;
    public static final boolean FAILURE = false;
    /**
     * Select how getAuthMethodTypesForAudit names third-party auth types: with
     * FOR_KEY_AUTH_METHODS they are named by IdP type, otherwise by auth type name.
     */
    private static final boolean FOR_KEY_AUTH_METHODS = true;
    private static final boolean NOT_FOR_KEY_AUTH_METHODS = false;

    private static final Logger logger = LoggerFactory.getLogger(AuditService.class);
    /**
     * Shared mapper used by asString; a pretty-printing writer is taken from it on each call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Set by field injection after construction. Only publishAuditEvent reads it, so it stops IdP
     * records but not login and logout Actions.
     */
    @Value("${federation.audit.disabled:false}") boolean isAuditDisabled;

    private final AuditStatistician auditStatistician;
    private final AuditEventPublisher auditEventPublisher;
    private final GlobalFeatureProvider globalFeatureProvider;

    /**
     * Passed to the publisher on every send; the property defaults to 2000 milliseconds.
     */
    private final long publishTimeOutInMillis;

    @Autowired
    public AuditService(AuditStatistician auditStatistician,
                        AuditEventPublisher auditEventPublisher,
                        GlobalFeatureProvider globalFeatureProvider,
                        @Value("${federation.audit.publish.timeout.in.millis:2000}") final long publishTimeOutInMillis) {
        this.auditStatistician = auditStatistician;
        this.auditEventPublisher = auditEventPublisher;
        this.globalFeatureProvider = globalFeatureProvider;
        this.publishTimeOutInMillis = publishTimeOutInMillis;
    }


    /**
     * Returns an already completed empty future when the global feature provider reports auditing
     * off; Boolean.TRUE.equals also treats a null answer as enabled. A publish failure is logged
     * and rethrown so the returned future still completes exceptionally. Runtime exceptions pass
     * through unchanged, and checked ones are wrapped in CompletionException. An unsupported audit
     * type throws IllegalArgumentException from publishAuditEvent directly, before any future
     * exists, so it bypasses this handler.
     */
    public CompletableFuture<Optional<Audit>> auditIdp(
            IdentityProvider identityProvider, Optional<IdentityProvider> oldIdentityProviderOpt, Audit.Type auditType) {
        if (Boolean.TRUE.equals(globalFeatureProvider.isAuditDisabled())) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return publishAuditEvent(
                identityProvider.getTenantId(),
                identityProvider.getIdpId().toString(),
                identityProvider.getIdpName(),
                auditType, identityProvider, oldIdentityProviderOpt)
                .exceptionally(e -> {
                    logger.error("Unable to publish audit event for IDP: {}, {}", identityProvider.getIdpId(), identityProvider.getIdpName(), e);
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                    throw new CompletionException(e);
                });
    }

    /**
     * The logout counts as successful exactly when no exception is given; otherwise the exception
     * text becomes the message. The destination, if present, wins over the encoded invalid one in
     * getAuditableDestination.
     */
    public void auditLogout(final RequestContext requestContext, final AuthToken authToken, final Optional<String> destination,
                            Optional<String> encodedInvalidDestination, Optional<Throwable> exception) {
        publish(anAction(new ActionRequest(ACTION_TYPE_LOGOUT, exception.isEmpty())
                .withAuthToken(authToken)
                .withRequestContext(requestContext)
                .withDestination(destination.orElse(null))
                .withEncodedInvalidDestination(encodedInvalidDestination)
                .withMessage(exception.map(e -> "Failed to logout : " + e.getMessage()).orElse(null))));
    }

    /**
     * Always recorded as a failure. The object id is set after anAction, so the auth type name
     * replaces the login context UUID that anAction put there.
     */
    public Action auditIdpDiscoveryFailure(final LoginContext loginContext, String authTypeName) {
        Action action = anAction(new ActionRequest(ACTION_TYPE_IDP_DISCOVERY_FAILURE, AuditService.FAILURE)
                .withLoginContext(loginContext)
                .withMessage("Unable to find authenticating IdP for AuthType[" + authTypeName + "] and OrgNetwork"));
        action.setObjectId(authTypeName);
        return publish(action);
    }

    /**
     * isError picks LOGIN_ERROR or LOGIN as the type. If no actor name was found, neither from the
     * user context nor from a failed context's "userName" identifier, the object type becomes
     * LOGIN_ERROR even when isError is false.
     */
    public Action auditLoginFailure(final LoginContext loginContext,
                                         final Map<UUID, AuthMethodAuditParams> authTypeNameMap,
                                         final String errorMessage,
                                         boolean isError) {
        Action action = anAction(new ActionRequest(isError ? ACTION_TYPE_LOGIN_ERROR : ACTION_TYPE_LOGIN, FAILURE)
                        .withLoginContext(loginContext)
                        .withAuthTypeNameMap(authTypeNameMap)
                        .withMessage(errorMessage)
                        .withUserContext(loginContext.getUserContext()));
        if (StringUtils.isEmpty(action.getActorUserName())) {
            action.setObjectType(ACTION_TYPE_LOGIN_ERROR);
        }
        return publish(action);
    }

    /**
     * The token comes from the session token when one was issued, which adds the token id and
     * token-derived actor fields. The destination and encoded invalid destination come from the
     * login context.
     */
    public Action auditLoginSuccess(final LoginContext loginContext,
                                    final Map<UUID, AuthMethodAuditParams> authTypeNameMap,
                                    final Optional<SessionToken> sessionToken) {
        return publish(anAction(new ActionRequest(ACTION_TYPE_LOGIN, SUCCESS)
                .withLoginContext(loginContext)
                .withAuthTypeNameMap(authTypeNameMap)
                .withAuthToken(sessionToken.map(SessionToken::getToken).orElse(null))
                .withDestination(loginContext.getDestination().orElse(null))
                .withEncodedInvalidDestination(loginContext.getEncodedInvalidDestination())));
    }

    /**
     * When the IdP is known, its name and id replace the object name and the login context UUID
     * that anAction set. The SAML subject NameID value, when present, overrides any actor user
     * name taken from the user context.
     */
    public Action auditSamlValidation(final LoginContext loginContext,
                                      final Optional<IdentityProvider> identityProviderOptional,
                                      SamlResponse response, boolean isSuccess, String message) {
        Action action = anAction(new ActionRequest(ACTION_TYPE_SAML_VALIDATION, isSuccess).withLoginContext(loginContext).withMessage(message));
        identityProviderOptional.ifPresent(idp -> {
            action.setObjectName(idp.getIdpName());
            action.setObjectId(String.valueOf(idp.getIdpId()));
        });
        Optional.ofNullable(response.getSubjectNameId())
                .map(XSString::getValue)
                .ifPresent(action::setActorUserName);
        return publish(action);
    }

    /**
     * Always a failure. The user agent of the request context becomes the device id.
     */
    public void auditRedirectDenied(RequestContext requestContext, @Nullable String destination,
                                    Optional<String> encodedInvalidDestination, String failureMessage) {
        publish(anAction(new ActionRequest(ACTION_TYPE_REDIRECT_DENIED, false)
                        .withRequestContext(requestContext)
                        .withDestination(destination)
                        .withEncodedInvalidDestination(encodedInvalidDestination)
                        .withMessage(failureMessage)));
    }


    @VisibleForTesting
    Action anAction(ActionRequest request) {
        // The token's identity is written into the audit context before fill, so the actor fields
        // of the Action come from it. A blank or absent user id becomes null, and a numeric string
        // such as "42" becomes 42. A non-numeric id makes Integer.valueOf throw
        // NumberFormatException, which aborts the whole event.
        AuditContext auditContext = AuditContext.getOrCreate();
        request.getAuthToken().ifPresent(authToken -> auditContext
                .withTenantId(authToken.getTenantId())
                .withUserId(Optional.ofNullable(authToken.getUserId())
                        .filter(StringUtils::isNotBlank)
                        .map(Integer::valueOf)
                        .orElse(null))
                .withUserName(authToken.getUserName())
                .withUserUUID(authToken.getSubject())
                .withUserDomain(authToken.getDomain())
                .withActorOperator(authToken.hasScope(UserRole.OPERATOR.name().toLowerCase()))
                .withClientId(authToken.getClientId())
                .withWorkspaceId(authToken.getWorkspaceId()));

        // fill copies the context into a fresh builder. The action type constant then becomes the
        // object type, which callers may overwrite on the built Action.
        ActionBuilder actionBuilder = auditContext.fill(new ActionBuilder())
                .withObjectType(request.getActionType());

        Map<String, String> values = new HashMap<>();
        // "success" is always present, as the text "true" or "false".
        values.put(KEY_SUCCESS, String.valueOf(request.isSuccess()));
        Optional.ofNullable(auditContext.getDeviceType())
                .filter(StringUtils::isNotBlank)
                .ifPresent(value -> values.put(KEY_DEVICE_TYPE, value));
        Optional.ofNullable(auditContext.getUserExternalId())
                .filter(StringUtils::isNotBlank)
                .ifPresent(value -> values.put(KEY_ACTOR_EXTERNAL_ID, value));
        request.getMessage().ifPresent(value -> values.put("message", value));

        // An explicit destination wins; otherwise the encoded invalid destination is decoded and
        // sanitized, see getAuditableDestination.
        Optional<String> appropriateDestinationOpt = getAuditableDestination(request.getDestination(), request.getEncodedInvalidDestination());
        appropriateDestinationOpt.ifPresent(appropriateDestination -> values.put(KEY_DESTINATION, appropriateDestination));
        request.getAuthToken().ifPresent(authToken -> values.put(KEY_TOKEN_ID, String.valueOf(authToken.getTokenId())));
        // A login context supplies the tenant, the user agent as device id, and its UUID as object
        // id. Only the request parameter names are recorded, as a Set's toString such as
        // "[client_id, state]", in no fixed order. Parameter values are never recorded here.
        request.getLoginContext().ifPresent(loginContext -> {
            actionBuilder.withTenantId(loginContext.getTenantId())
                    .withDeviceId(loginContext.getRequestContext().getUserAgent())
                    .withObjectId(loginContext.getContextUuid().toString());
            values.put(KEY_FORCE_AUTH, String.valueOf(loginContext.isForceAuth()));
            Set<String> parameterKeys = new HashSet<>(loginContext.getRequestParameters().keySet());
            if (!parameterKeys.isEmpty()) {
                values.put(KEY_REQUEST_PARAMS, parameterKeys.toString());
            }
            if (loginContext.isLocalAdminLogin()) {
                values.put(KEY_LOCAL_LOGIN, Boolean.TRUE.toString());
            }
            loginContext.getForceAuthRequestContext()
                    .ifPresent(forceAuthRequestContext ->
                            values.put(KEY_FORCE_AUTH_REQUEST_CONTEXT_PARAM, forceAuthRequestContext));
            if (loginContext.isReturnFailureResponse()) {
                values.put(KEY_REDIRECT_ON_LOGIN_FAILURE, Boolean.TRUE.toString());
            }
            if (loginContext.isTokenExchange()) {
                values.put(KEY_TOKEN_EXCHANGE_FLOW,  Boolean.TRUE.toString());
            }
        });
        // This runs after the login context step, so a request context's user agent replaces the
        // device id taken from the login context.
        request.getRequestContext().ifPresent(requestContext -> actionBuilder.withDeviceId(requestContext.getUserAgent()));
        // The login hint is recorded as three values: the identifier, the user attribute name of
        // its format, and its source.
        request.getLoginContext().flatMap(LoginContext::getUserIdentifier)
                .ifPresent(loginUserHint -> {
                    values.put(KEY_LOGIN_USER_HINT, loginUserHint.getIdentifier());
                    values.put(KEY_LOGIN_USER_HINT_FORMAT, loginUserHint.getIdentifierFormat().getUserAttributeName());
                    values.put(KEY_LOGIN_USER_HINT_SOURCE, String.valueOf(loginUserHint.getIdentifierSource()));
                });
        request.getLoginContext().flatMap(LoginContext::getDomainHint)
                .ifPresent(loginUserDomainHint -> values.put(KEY_LOGIN_USER_DOMAIN_HINT, loginUserDomainHint));

        // A user context fills the actor fields. userRowId must be numeric when not blank, or
        // Integer.valueOf throws. A "domain" attribute, even an empty one, is preferred over the
        // context's own domain. A non-blank ExternalId attribute overwrites the external id taken
        // from the audit context earlier.
        request.getUserContext().ifPresent(userContext -> {
            actionBuilder.withActorUserName(userContext.getUsername());
            Optional.ofNullable(userContext.getUserAttributes().get("userRowId"))
                    .filter(StringUtils::isNotBlank)
                    .map(Integer::valueOf)
                    .ifPresent(actionBuilder::withActorId);
            Optional.ofNullable(userContext.getUserAttributes().get("domain"))
                    .map(Optional::of)
                    .orElse(userContext.getDomain())
                    .ifPresent(actionBuilder::withActorDomain);
            userContext.getUserUuid().ifPresent(actionBuilder::withActorUuid);
            Optional.ofNullable(userContext.getUserAttributes().get("ExternalId"))
                    .filter(StringUtils::isNotBlank)
                    .ifPresent(externalId -> values.put(KEY_ACTOR_EXTERNAL_ID, externalId));
        });

        // The risk level comes from the first auth context, successful ones searched first, whose
        // auth type is the login risk score type. It is recorded only when that context's
        // attributes contain a non-blank LoginRiskLevel.
        request.getLoginContext().map(this::getLoginRiskAttributes)
                .flatMap(Function.identity())
                .map(loginRiskAttributeMap -> loginRiskAttributeMap.get("LoginRiskLevel"))
                .filter(StringUtils::isNotBlank)
                .ifPresent(loginRiskLevel -> values.put("LoginRiskLevel", loginRiskLevel));

        // Add successAuthMethods to audit
    request.getLoginContext().map(LoginContext::getSuccessfulAuthContextList)
    .filter(CollectionUtils::isNotEmpty)
    .ifPresent(successfulAuthContexts -> values.put(KEY_SUCCESS_AUTH_METHODS,
    getAuthMethodTypesForAudit(request.getAuthTypeNameMap(), successfulAuthContexts, NOT_FOR_KEY_AUTH_METHODS)));

    // Add failedAuthMethods to audit
    request.getLoginContext().map(LoginContext::getFailedAuthContextList)
    .filter(CollectionUtils::isNotEmpty)
    .ifPresent(failedAuthContexts -> {
        // Failed methods are stored as a JSON array. Without a user context, the actor name falls
        // back to the value of the first failed context whose identifier is named "userName" and
        // is not blank.
        values.put(KEY_FAILED_AUTH_METHODS, getFailedAuthContextAuditValue(failedAuthContexts, request));
        if (request.getUserContext().isEmpty()) {
            failedAuthContexts.stream()
            .map(FailedAuthContext::getUserIdentifier)
            .map(uinOpt -> uinOpt.filter(uin -> Objects.equals(uin.getName(), "userName"))).filter(Optional::isPresent).map(Optional::get)
            .map(UserIdentifierTO::getValue)
            .filter(StringUtils::isNotBlank)
            .findFirst().ifPresent(actionBuilder::withActorUserName);
        }
    });

        // Add keyAuthMethods to audit
        // Map third party auth types to configured IdP names
        if (request.isSuccess) {
            // KEY_AUTH_METHODS lists the successful methods for a successful event and the failed
            // ones otherwise. Here third-party types are named by their IdP type, unlike the
            // successAuthMethods value.
            request.getLoginContext().map(LoginContext::getSuccessfulAuthContextList)
            .filter(CollectionUtils::isNotEmpty)
            .ifPresent(successfulAuthContexts -> values.put(KEY_AUTH_METHODS,
            getAuthMethodTypesForAudit(request.getAuthTypeNameMap(), successfulAuthContexts, FOR_KEY_AUTH_METHODS)));
        } else {
            request.getLoginContext().map(LoginContext::getFailedAuthContextList)
            .filter(CollectionUtils::isNotEmpty)
            .ifPresent(failedAuthContexts -> values.put(KEY_AUTH_METHODS,
            getAuthMethodTypesForAudit(request.getAuthTypeNameMap(), failedAuthContexts, FOR_KEY_AUTH_METHODS)));
        }

        // The values map is attached as built here. The debug log is guarded so its arguments are
        // computed only when debug logging is on.
        Action action = actionBuilder.withValues(values).timestamped().build();
        if (logger.isDebugEnabled()) {
            logger.debug("Publishing Action[{}#{}] event - [TenantId:{}, LoginContextId:{}, UserUuid:{}, Success:{} ErrorMessage:{}]",
                    request.getActionType(), action.getUuid(), action.getTenantId(),
                    request.getLoginContext().map(LoginContext::getContextUuid).map(String::valueOf).orElse(N_A),
                    action.getActorUuid(), request.isSuccess(),
                    request.getMessage().orElse(N_A));
        }
        return action;
    }

    // sanitize destination and return
    private Optional<String> getAuditableDestination(Optional<String> destination, Optional<String> encodedInvalidDestination) {

        // ActionRequest.getDestination already maps an empty string to empty, so a present
        // destination is non-empty and is returned unchanged. Otherwise the encoded value is
        // Base64-decoded and then sanitized. An empty result at any stage gives an empty Optional,
        // so no destination value is recorded.
        if (destination.isEmpty() && encodedInvalidDestination.isEmpty()) { // if both destination and encodedInvalidDestination are empty, return empty
            return Optional.empty();
        }
        if (destination.isPresent()) {
            return destination;
        }
        return encodedInvalidDestination
                .filter(str -> !str.isEmpty())
                .map(FederationUtils::getBase64DecodedString)
                .filter(decodedDst -> !StringUtils.isEmpty(decodedDst))
                .map(FederationValidationUtils::sanitizeUrl)
                .filter(sanitizedDst -> !StringUtils.isEmpty(sanitizedDst));
    }

    /**
     * Builds a comma-joined list with one entry per context, in list order. An auth type missing
     * from the map appears as its UUID. For example, a local type mapped to "Password" plus an
     * unmapped type gives "Password,<uuid>". When forKeyAuthMethods is set, a mapped THIRDPARTY
     * type appears as its IdP type name instead. Repeated types are listed again, and an empty
     * list gives "".
     */
    private String getAuthMethodTypesForAudit(Map<UUID, AuthMethodAuditParams> authParamsMap,
                                              List<? extends AuthContext> authContexts,
                                              boolean forKeyAuthMethods) {
        List<String> authMethodList = new ArrayList<>();
        for (AuthContext ctx : authContexts) {
            UUID authTypeId = ctx.getAuthType().getAuthTypeId();
            if (!authParamsMap.containsKey(authTypeId)) {
                authMethodList.add(String.valueOf(authTypeId));
                continue;
            }

            AuthMethodAuditParams auditParams = authParamsMap.get(authTypeId);
            if (forKeyAuthMethods && ctx.getAuthType().getOwner() == AuthTypeOwner.THIRDPARTY) {
                authMethodList.add(auditParams.getIdpTypeName());
                continue;
            }
            authMethodList.add(auditParams.getAuthTypeName());
        }
        return String.join(",", authMethodList);
    }

    /**
     * Produces a JSON array with one object per failed context. Each object holds authMethod (the
     * mapped name, or the UUID when unmapped) and reason (the failure code as text, "null" if
     * absent). It may also hold failureMessage and the user identifier as name/value, for example
     * {"authMethod":"Password","reason":"...","userName":"u1"}. Key order inside each object is
     * not fixed because each object starts as a HashMap.
     */
    private String getFailedAuthContextAuditValue(List<FailedAuthContext> failedAuthContexts, ActionRequest request) {
        return Json.encode(failedAuthContexts.stream()
                .map(failedAuth -> {
                    Map<String, String> failedAuthAttributes = new HashMap<>();
                    UUID failedAuthTypeId = failedAuth.getAuthType().getAuthTypeId();
                    Map<UUID, AuthMethodAuditParams> authTypeNameMap = request.getAuthTypeNameMap();
                    failedAuthAttributes.put(AUTH_METHOD_NAME_KEY,
                            Optional.ofNullable(authTypeNameMap.get(failedAuthTypeId))
                                    .map(AuthMethodAuditParams::getAuthTypeName)
                                    .orElseGet(() -> String.valueOf(failedAuthTypeId)));
                    failedAuthAttributes.put(AUTH_FAIL_REASON_KEY, String.valueOf(failedAuth.getFailureCode()));
                    failedAuth.getFailureMessage().filter(StringUtils::isNotBlank)
                            .ifPresent(failureMessage -> failedAuthAttributes.put(AUTH_FAILURE_MESSAGE, failureMessage));
                    failedAuth.getUserIdentifier()
                            .filter(uin -> StringUtils.isNotBlank(uin.getName()) && StringUtils.isNotBlank(uin.getValue()))
                            .ifPresent(userIdentifier -> failedAuthAttributes.put(userIdentifier.getName(), userIdentifier.getValue()));
                    return failedAuthAttributes;
                }).collect(Collectors.toList()));
    }

    /**
     * Successful contexts are searched before failed ones, so a successful risk score context
     * wins. The result is that context's user attributes, or empty when none matches.
     */
    private Optional<Map<String, String>> getLoginRiskAttributes(LoginContext loginContext) {
        return Stream.concat(loginContext.getSuccessfulAuthContextList().stream(), loginContext.getFailedAuthContextList().stream())
                .filter(authContext -> authContext.getAuthType().getAuthTypeId().equals(ServiceConstants.LOGIN_RISK_SCORE_AUTH_ID))
                .findFirst()
                .map(AuthContext::getUserAttributes);
    }

    private <T> CompletableFuture<Optional<Audit>> publishAuditEvent(
            String tenantId,
            String objectId,
            String objectName,
            Audit.Type auditType,
            T entity,
            Optional<T> oldEntityOptional
    ) {
        // Returns a completed empty future without calling the publisher, so no attempt is
        // counted.
        if (isAuditDisabled) {
            logger.warn("Audit disabled, skipping audit for {}: {}", objectName, objectId);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Only CREATE, UPDATE and DELETE are accepted; anything else throws
        // IllegalArgumentException synchronously to the caller.
        checkAction(auditType, Audit.Type.CREATE, Audit.Type.UPDATE, Audit.Type.DELETE);

        Map<String, String> values = asProperties(entity);
        // The record type is the entity's runtime class name, while the object type is the
        // IdentityProvider class name regardless of the entity. asProperties accepts only
        // IdentityProvider, so the two agree.
        AuditBuilder auditBuilder = new AuditBuilder()
                .withTenantId(tenantId)
                .withRecordType(entity.getClass().getSimpleName())
                .withRecordAction(auditType)
                .withObjectType(IdentityProvider.class.getSimpleName())
                .withObjectId(asString(objectId))
                .withObjectName(objectName)
                .withObjectAction(auditType)
                .withValues(values);

        // Old values hold only the changed keys, each mapped to its previous value. For example,
        // disabled going from "false" to "true" adds {"disabled":"false"}. Keys are taken from the
        // new values, so a key present only in the old entity is ignored; both maps come from the
        // same property method and share keys.
        if (oldEntityOptional.isPresent()) {
            Map<String, String> oldValues = asProperties(oldEntityOptional.get());
            Map<String, String> changedValues = new HashMap<>();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String oldValue = oldValues.get(entry.getKey());
                if (!StringUtils.equals(entry.getValue(), oldValue)) {
                    changedValues.put(entry.getKey(), oldValue);
                }
            }
            auditBuilder.withOldValues(changedValues);
        }

        return publishAuditEvent(auditBuilder);
    }

    private CompletableFuture<Optional<Audit>> publishAuditEvent(AuditBuilder auditBuilder) {
        // The audit context supplies the actor and request details before build; its debug log
        // shows who made the change.
        Audit audit = AuditContext.getOrCreate().fill(auditBuilder).build();
        logger.debug("Publishing audit {} {} {} by {} for tenant {}",
                audit.getObjectAction(), audit.getObjectType(),
                audit.getObjectName(), audit.getActorUserName(), audit.getTenantId());
        return publishAsync(audit);
    }

    /**
     * Fire and forget: the future is dropped and the event is returned straight away, so publish
     * failures are not seen by callers of the Action methods.
     */
    private <T extends DocumentBase> T publish(T event) {
        publishAsync(event);
        return event;
    }

    private <T extends DocumentBase> CompletableFuture<Optional<T>> publishAsync(T event) {
        // The attempt is counted before publishing, so the count includes sends that later fail or
        // time out.
        auditStatistician.incrementGenerateAttempts();
        return auditEventPublisher.publish(event, publishTimeOutInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Only identity providers can be turned into properties; any other entity throws
     * IllegalArgumentException naming its class.
     */
    private <T> Map<String, String> asProperties(T entity) {
        if (entity instanceof IdentityProvider) {
            return getIdentityProviderProperties((IdentityProvider) entity);
        }
        throw new IllegalArgumentException("Audit is not supported for entity" + entity.getClass());
    }

    private Map<String, String> getIdentityProviderProperties(IdentityProvider identityProvider) {
        // Null fields are stored as null values through asString, and StringUtils.equals treats
        // two nulls as unchanged in the diff.
        Map<String, String> properties = new HashMap<>();
        properties.put("idpName", identityProvider.getIdpName());
        properties.put("disabled", asString(identityProvider.getDisabled()));
        properties.put("idpType", asString(identityProvider.getIdpType()));
        properties.put("jitEnabled", asString(identityProvider.getJitEnabled()));
        properties.put("directoryIds", asString(identityProvider.getDirectoryIds()));
        properties.put("idpAuthTypes", asString(identityProvider.getIdpAuthTypes()));
        properties.put("orgNetworkIds", asString(identityProvider.getOrgNetworkIds()));
        properties.put("legacyIdpId", asString(identityProvider.getLegacyIdpId()));
        return properties;
    }

    /**
     * Values are serialized as pretty-printed JSON with surrounding quotes stripped. A string abc
     * becomes "abc" and then abc, while a list becomes a multi-line JSON array. LocalDateTime
     * skips Jackson and uses its toString, and a serialization error falls back to String.valueOf
     * after a warning.
     */
    private String asString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocalDateTime) {
            return String.valueOf(value);
        }
        try {
            return StringUtils.strip(objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(value), "\"");
        } catch (JsonProcessingException e) {
            logger.warn("Failed to serialize as json - {}", value, e);
            return String.valueOf(value);
        }
    }

    /**
     * Throws IllegalArgumentException unless auditType is one of the listed supported types.
     */
    private void checkAction(Audit.Type auditType, Audit.Type... supportedAuditTypes) {
        if (!Arrays.asList(supportedAuditTypes).contains(auditType)) {
            throw new IllegalArgumentException("Action not supported : " + auditType);
        }
    }


    @VisibleForTesting
    static class ActionRequest {
        private final String actionType;
        private final boolean isSuccess;
        private LoginContext loginContext;
        /**
         * Defaults to an empty map so anAction's lookups work when withAuthTypeNameMap is never
         * called.
         */
        private Map<UUID, AuthMethodAuditParams> authTypeNameMap = Collections.emptyMap();
        private AuthToken authToken;
        private Optional<UserContext> userContext = Optional.empty();
        private String destination;
        private Optional<String> encodedInvalidDestination = Optional.empty();
        private String message;
        private RequestContext requestContext;

        public ActionRequest(String actionType, boolean isSuccess) {
            this.actionType = actionType;
            this.isSuccess = isSuccess;
        }

        public ActionRequest withLoginContext(@Nullable LoginContext loginContext) {
            this.loginContext = loginContext;
            // Also replaces the user context with the login context's own. A withUserContext call
            // placed before this one is lost, while one placed after overrides it.
            return withUserContext(Optional.ofNullable(loginContext).flatMap(LoginContext::getUserContext));
        }

        public ActionRequest withAuthTypeNameMap(Map<UUID, AuthMethodAuditParams> authTypeNameMap) {
            this.authTypeNameMap = authTypeNameMap;
            return this;
        }

        public ActionRequest withUserContext(Optional<UserContext> userContext) {
            this.userContext = userContext;
            return this;
        }

        public ActionRequest withAuthToken(@Nullable AuthToken authToken) {
            this.authToken = authToken;
            return this;
        }

        public ActionRequest withDestination(@Nullable String destination) {
            this.destination = destination;
            return this;
        }

        public ActionRequest withEncodedInvalidDestination(@Nonnull Optional<String> encodedInvalidDestination) {
            this.encodedInvalidDestination = encodedInvalidDestination;
            return this;
        }

        public ActionRequest withMessage(@Nullable String message) {
            this.message = message;
            return this;
        }

        public ActionRequest withRequestContext(RequestContext requestContext) {
            this.requestContext = requestContext;
            return this;
        }

        public String getActionType() {
            return actionType;
        }

        public Optional<LoginContext> getLoginContext() {
            return Optional.ofNullable(loginContext);
        }

        public Map<UUID, AuthMethodAuditParams> getAuthTypeNameMap() { return authTypeNameMap; }

        public Optional<AuthToken> getAuthToken() {
            return Optional.ofNullable(authToken);
        }

        public Optional<UserContext> getUserContext() {
            return userContext;
        }

        public Optional<String> getDestination() {
            // An empty string counts as absent, so getAuditableDestination falls through to the
            // encoded invalid destination.
            if(StringUtils.isEmpty(destination)) return Optional.empty();
            return Optional.ofNullable(destination);
        }

        public Optional<String> getEncodedInvalidDestination() {
            return encodedInvalidDestination;
        }

        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public Optional<RequestContext> getRequestContext() {
            return Optional.ofNullable(requestContext);
        }
    }
}
