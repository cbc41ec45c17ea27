/*
 * Shared base for the REST resources, holding injected collaborators (exception converter,
 * business executor, cache client, cache lifetime) and helpers that subclasses call while handling
 * a request. Error conversion unwraps WebApplicationException before localizing through the
 * converter, and request context building joins the token stored on the routing context with the
 * client address held in the per-thread request context. Cache helpers write with a configured
 * time-to-live or delete by key, and the logging helpers put attributes on the per-thread request
 * context.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.model.AuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.util.LocaleUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.validations.utils.UserAgentSanitizer;
import com.vmware.vidm.common.vertx.exception.handler.ExceptionConverter;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.eecache.EECacheClient;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractBaseResource {

    public static final String DESCRIPTION_START_INDEX = "The index of the page. Pages start with index 1.";
    public static final String DESCRIPTION_PAGE_NUMBER = "The number of the page. Pages start from 1.";
    public static final String DESCRIPTION_PAGE_SIZE = "Number of results per page.";
    private static final Logger log = LoggerFactory.getLogger(AbstractBaseResource.class);
    public static final String SERVICE = "SERVICE";
    public static final String DEFAULT_PAGE_START_INDEX = "1";
    public static final String DEFAULT_PAGE_SIZE = "20";
    public static final String EXCEPTION_CONVERTER_BEAN_NAME = "exceptionConverter";
    public static final String AUTH_HANDLER_CLIENT_CONFIG = "AuthHandlerClientConfig";
    public static final String MDC_CLIENT_ID = "clientId";
    public static final String MDC_GRANT_TYPE = "grantType";
    public static final String SEARCH_TERM_QUERY_PARAM = "searchTerm";
    public static final String DESCRIPTION_TENANTS_SEARCH_TERM = "Get only the tenants whose tenantId starts with this term (case-insensitive)";

    @Autowired
    @Qualifier(AUTH_HANDLER_CLIENT_CONFIG)
    ClientConfig authHandlerClientConfig;

    @Autowired
    @Qualifier(AbstractBaseResource.EXCEPTION_CONVERTER_BEAN_NAME)
    private ExceptionConverter converter;

    /**
     * Executor that subclasses pass to the CompletableFuture async methods to run their business
     * steps.
     */
    @Autowired
    @Qualifier("businessOperationsExecutor")
    protected ContextPassingExecutor executor;

    @Autowired
    protected EECacheClient cacheClient;

    /**
     * Time-to-live, in seconds, for entries written by replenishCache; 3600 unless the property is
     * set.
     */
    @Value("${accesscontrol.eecache.entry.expiration.time.in.seconds:3600}")
    private int eeCacheEntryExpirationTimeInSeconds;


    /**
     * For a WebApplicationException the converter receives its cause rather than the wrapper, so
     * the error body describes the underlying failure; the locale comes from the routing context.
     */
    protected Errors toErrorMessage(@Nonnull final Throwable throwable, RoutingContext routingContext) {
        if (throwable instanceof WebApplicationException) {
            return converter.toMedia(throwable.getCause(), LocaleUtil.getLocale(routingContext));
        }
        return converter.toMedia(throwable, LocaleUtil.getLocale(routingContext));
    }

    /**
     * Builds a request context async with accesstoken and other parameters.
     *
     * @param routingContext -
     * @param skipAddToken   -
     * @return AuthorizeRequestContext future object
     */
    protected CompletableFuture<AuthorizeRequestContext> buildRequestContext(RoutingContext routingContext, boolean skipAddToken, UUID requestId, final String userAgent) {
        // A null request id becomes an empty Optional rather than the string "null".
        final Optional<String> requestIdOptional = requestId != null ? Optional.of(requestId.toString()) : Optional.empty();
        // The base getAccessTokenFromRequest returns an already completed future, so thenApply
        // runs on the calling thread and the thread-local client address read below belongs to
        // this request; an override that completes later would move that read to another thread. A
        // missing token is stored as null.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authToken -> new AuthorizeRequestContext()
                        .withRequestIp(getRemoteAddressFromRequest())
                        .withUserAgent(userAgent)
                        .withRequestIdOptional(requestIdOptional)
                        .withSkipAddToken(skipAddToken)
                        .withToken(authToken.orElse(null)));
    }


    /**
     * Get the client address recorded in the current request context.
     *
     * @return String containing the IP address of the client
     */
    protected String getRemoteAddressFromRequest() {
        return RequestContextThreadLocal.get().getClientAddress();
    }


    /**
     * Reads the token placed under the "token" key of the routing context, wrapping a missing
     * entry as an empty Optional; no parsing or validation happens here.
     */
    protected CompletableFuture<Optional<AuthToken>> getAccessTokenFromRequest(RoutingContext routingContext) {
        return CompletableFuture.completedFuture(Optional.ofNullable((AuthToken) routingContext.get("token")));
    }

    /**
     * Get the value of Authorization Header from request
     *
     * @param routingContext
     * @return String contains bearer JSON Token
     */
    protected CompletableFuture<Optional<String>> getTokenFromRequest(RoutingContext routingContext) {
        // Returns the raw Authorization header value, scheme prefix included, or an empty Optional
        // when the header is absent.
        return CompletableFuture.completedFuture(Optional.ofNullable(routingContext.request().getHeader("Authorization")));
    }

    /**
     * Writes only when isEecacheEnabled is true, using the configured lifetime; with the default,
     * an entry expires after 3600 seconds.
     */
    protected <T> void replenishCache(final String cacheKey, final T value, final boolean isEecacheEnabled) {
        if(isEecacheEnabled) {
            log.debug("Replenishing cache for the key: {} with ttl seconds {}", cacheKey, eeCacheEntryExpirationTimeInSeconds);
            cacheClient.setQuietly(cacheKey, eeCacheEntryExpirationTimeInSeconds, value);
        }
    }

    /**
     * Deletes unconditionally, unlike replenishCache, which checks an enabled flag; tenantId is
     * used only in the log line.
     */
    protected void deleteFromCache(final String tenantId, final String cacheKey) {
        log.info("Evicting EEcache cert entry for tenant {} with key {}.", tenantId, cacheKey);
        cacheClient.deleteQuietly(cacheKey);
    }

    protected void addLoggingAttribute(@Nonnull final String name, final String value) {
        String attrValue = value;
        // Null, empty and whitespace-only values are all stored as "-", so the attribute is always
        // set with a visible placeholder.
        if (StringUtils.isBlank(value)) {
            attrValue = "-";
        }
        RequestContextThreadLocal.setAttribute(name, attrValue);
    }

    /**
     * Only logs the raw and sanitized user agent side by side; the sanitized value is neither
     * returned nor stored.
     */
    public void logUserAgentPostSanitization(String userAgent) {
        UserAgentSanitizer userAgentSanitizer = new UserAgentSanitizer();
        //To log sanitization,if any
        String sanitizeUserAgent = userAgentSanitizer.sanitizeUserAgent(userAgent);
        log.info("userAgent : {}, sanitizeUserAgent : {}", userAgent, sanitizeUserAgent);
    }
}
