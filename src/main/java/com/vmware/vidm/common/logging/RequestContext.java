package com.vmware.vidm.common.logging;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder class for request context.
 */
public class RequestContext {

    private static final Logger log = LoggerFactory.getLogger(RequestContext.class);

    /**
     * Counted in characters by substring, not bytes; longer agents are cut to this length and a
     * warning is logged.
     */
    private static final int USER_AGENT_MAX_BYTES = 1024;

    /**
     * Stored whenever a trace id is null or blank, so getTraceId never returns null.
     */
    private static final String BLANK_TRACE_ID = "";

    private final String tenantId;
    private final String originalTenantId;
    private final String clientAddress;
    private final String requestId;
    private final String userId;
    /**
     * The only non-final field, because withTraceId changes it in place.
     */
    private String traceId;
    private final boolean isServiceRequest;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null attribute value, or a source map
     * holding one, throws NullPointerException.
     */
    private final ConcurrentHashMap<String, String> attributes;
    private final Locale locale;
    private final String userAgent;

    private final RequestContextForward forward;
    private final boolean ignoreForward;


    public RequestContext() {
        this(null, null, null, null);
    }

    public RequestContext(@Nonnull final String tenantId,
                          @Nonnull final String clientAddress,
                          @Nonnull final String requestId,
                          @Nonnull final String userId) {
        this(tenantId, clientAddress, requestId, userId, BLANK_TRACE_ID, null);
    }


    public RequestContext(@Nonnull final String tenantId,
                          @Nonnull final String hostname,
                          @Nonnull final String requestId,
                          @Nonnull final String userId,
                          @Nullable final Map<String, String> attributes
    ) {
        this(tenantId, hostname, requestId, userId, BLANK_TRACE_ID, attributes);
    }

    public RequestContext(@Nonnull final String tenantId,
                          @Nonnull final String hostname,
                          @Nonnull final String requestId,
                          @Nonnull final String userId,
                          @Nonnull final String traceId,
                          @Nullable final Map<String, String> attributes
    ) {
        this(tenantId, hostname, requestId, userId, traceId, attributes, null, null, false, null, false);
    }

    public RequestContext(String tenantId,
                          String clientAddress,
                          String requestId,
                          String userId,
                          String traceId,
                          Map<String, String> attributes,
                          Locale locale,
                          String userAgent
    ) {
        this(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, false, null, false);
    }

    public RequestContext(String tenantId,
                          String clientAddress,
                          String requestId,
                          String userId,
                          String traceId,
                          Map<String, String> attributes,
                          Locale locale,
                          String userAgent,
                          boolean isVerifiedServiceClient,
                          RequestContextForward forward,
                          boolean ignoreForward
    ) {
        this(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isVerifiedServiceClient, forward, ignoreForward, null);
    }

    /**
     * Every public constructor and with* copy ends here; originalTenantId is non-null only when
     * set through withOriginalTenantId.
     */
    private RequestContext(String tenantId,
                          String clientAddress,
                          String requestId,
                          String userId,
                          String traceId,
                          Map<String, String> attributes,
                          Locale locale,
                          String userAgent,
                          boolean isVerifiedServiceClient,
                          RequestContextForward forward,
                          boolean ignoreForward,
                          final String originalTenantId
    ) {
        this.tenantId = tenantId;
        this.originalTenantId = originalTenantId;
        this.clientAddress = clientAddress;
        this.requestId = requestId;
        // Null or blank user ids become empty, so getUserId never returns null.
        this.userId = StringUtils.isBlank(userId) ? "" : userId;
        // Runs before the later fields are assigned; it touches only traceId.
        withTraceId(traceId);
        // Each instance owns its copy, so attributes set on one instance after a with* call are
        // not seen by the other.
        this.attributes = (attributes != null) ? new ConcurrentHashMap<>(attributes) : new ConcurrentHashMap<>();
        this.locale = locale;
        this.forward = forward;
        this.ignoreForward = ignoreForward;
        this.isServiceRequest = isVerifiedServiceClient;

        // Cap the User-Agent length
        this.userAgent = StringUtils.substring(userAgent, 0, USER_AGENT_MAX_BYTES);
        // The warning logs the full untruncated value; null or blank agents skip it.
        if (StringUtils.isNotBlank(userAgent) && userAgent.length() > USER_AGENT_MAX_BYTES) {
            log.warn("User-Agent truncated to {} characters- [RequestId:{}, User-Agent:{}]", USER_AGENT_MAX_BYTES, requestId, userAgent);
        }

    }


    public String getTenantId() {
        return tenantId;
    }

    public String getOriginalTenantId() {
        return originalTenantId;
    }

    /**
     * Every with* method except withTraceId returns a new instance and leaves this one unchanged.
     */
    public RequestContext withTenantId(String tenantId) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }

    public RequestContext withOriginalTenantId(String originalTenantId) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }


    /**
     * Forwarded values win unless forwarding is ignored; a null forwarded value falls back to the
     * local field, since Optional.map yields empty for null.
     */
    public String getClientAddress() {
        return getForward()
                .map(RequestContextForward::getClientAddress)
                .orElse(clientAddress);
    }

    public RequestContext withClientAddress(String clientAddress) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }

    public String getRequestId() {
        return getForward()
                .map(RequestContextForward::getRequestId)
                .orElse(requestId);
    }

    public RequestContext withRequestId(String requestId) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }

    public String getUserId() {
        return userId;
    }

    public RequestContext withUserId(String userId) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }


    public String getTraceId() {
        return traceId;
    }


    /**
     * Unlike the other with* methods, this mutates and returns the same instance, so every holder
     * of it sees the change. With one argument, isNoneBlank equals isNotBlank.
     */
    public RequestContext withTraceId(String traceId) {
        this.traceId = StringUtils.isNoneBlank(traceId) ? traceId : BLANK_TRACE_ID;
        return this;
    }


    /* package */ void setAttribute(@Nonnull String name, String value) {
        attributes.put(name, value);
    }


    public String getAttribute(@Nonnull String name) {
        return getAttributes().get(name);
    }

    /**
     * Read-only view of the live map, so later setAttribute calls show through it.
     */
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }


    public String getUserAgent() {
        return getForward()
                .map(RequestContextForward::getUserAgent)
                .orElse(userAgent);
    }

    public RequestContext withUserAgent(String userAgent) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }

    public Locale getLocale() {
        return getForward()
                .map(RequestContextForward::getLocale)
                .orElse(locale);
    }

    public RequestContext withLocale(Locale locale) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }


    public boolean isServiceRequest() {
        return isServiceRequest;
    }

    public RequestContext withServiceRequest(boolean isServiceRequest) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }


    /**
     * Empty when no forward is set or after forwardIgnored; the getters then use the local fields.
     */
    public Optional<RequestContextForward> getForward() {
        return Optional.ofNullable(forward).filter(value -> !ignoreForward);
    }

    public RequestContext withForward(RequestContextForward forward) {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId, attributes, locale, userAgent, isServiceRequest, forward, ignoreForward, originalTenantId);
    }

    /**
     * Keeps the forward object but hides it from the getters; getOrCreateForward still returns it.
     */
    public RequestContext forwardIgnored() {
        return new RequestContext(tenantId, clientAddress, requestId, userId, traceId,  attributes, locale, userAgent, isServiceRequest, forward, true, originalTenantId);
    }

    /**
     * Ignores ignoreForward. When none is set, a new forward is built from the local fields on
     * each call and is not stored.
     */
    public RequestContextForward getOrCreateForward() {
        return forward == null ? new RequestContextForward(requestId, locale, clientAddress, userAgent) : forward;
    }


    /**
     * Prints local fields only, never forwarded values, and leaves out attributes, locale and user
     * agent.
     */
    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName())
                .append("[tenantId:")
                .append(tenantId)
                .append(", clientAddress:")
                .append(clientAddress)
                .append(", requestId:")
                .append(requestId)
                .append(", userId:")
                .append(userId)
                .append(", traceId:")
                .append(traceId)
                .append("]")
                .toString();
    }
}
