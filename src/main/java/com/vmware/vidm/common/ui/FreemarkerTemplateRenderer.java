package com.vmware.vidm.common.ui;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.branding.operations.BrandingStopGapOperations;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.ui.exception.RenderFailedException;
import com.vmware.vidm.common.ui.model.FormSubmitData;
import com.vmware.vidm.common.utils.CookieValidationRunner;
import com.vmware.vidm.common.vertx.NonceHandler;
import com.vmware.vidm.common.vertx.Response;

import io.vertx.core.http.Cookie;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.templ.freemarker.FreeMarkerTemplateEngine;

import jakarta.validation.ConstraintViolationException;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base renderer for UI pages. It stores the page data under dataKeyName in the routing context,
 * then renders TEMPLATE_BASE_PATH + templateName. The template gets exactly two variables: the
 * routing context and the branding map. Subclasses fix the template and the key in their
 * constructors.
 */
@ParametersAreNonnullByDefault
public abstract class FreemarkerTemplateRenderer<T> {

    // Need to use a decoder because Java UTF-8 decoder is not strict by default, it silently replaces invalid characters
    private static final CharsetDecoder strictUtf8Decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    private static final Logger log = LoggerFactory.getLogger(FreemarkerTemplateRenderer.class);
    public static final String STATIC_ASSETS_RESOURCE_PATH = "static";
    public static final String TEMPLATE_BASE_PATH = "web/";
    @VisibleForTesting
    static final String PREFERRED_LOCALE_KEY = "uiPreferredLocale";
    static final String PREFERRED_LANGUAGE_KEY = "uiLanguage";
    static final String MESSAGE_RESOURCE_KEY = "uiMessageResource";
    /**
     * Cookie max-age is in seconds: 365 * 86,400 = 31,536,000.
     */
    static private final long ONE_YEAR = TimeUnit.DAYS.toSeconds(365);
    static private final String DEFAULT_COOKIE_PATH = "/";
    private static final String ALLOW_NON_SECURE_COOKIES = "allowNonSecureCookies";
    private static final String CONTEXT = "context";
    private static final String BRANDING = "branding";
    protected final String dataKeyName;
    protected final String templateName;
    protected final boolean requiresBranding;

    @Autowired
    protected CookieValidationRunner cookieValidationRunner;
    @Autowired
    private MessageResourceWrapper messageResourceWrapper;
    @Autowired
    private FreeMarkerTemplateEngine engine;
    @Autowired
    private BrandingStopGapOperations brandingStopGapOperations;
    @Autowired
    @Qualifier(value = "common-ui-executor")
    private ContextPassingExecutor executor;

    protected FreemarkerTemplateRenderer(String templateName, String dataKeyName) {
        // Branding is looked up unless a subclass opts out through the three-argument constructor.
        this(templateName, dataKeyName, true);
    }

    protected FreemarkerTemplateRenderer(String templateName, String dataKeyName, boolean requiresBranding) {
        this.templateName = templateName;
        this.dataKeyName = dataKeyName;
        this.requiresBranding = requiresBranding;
    }

    /**
     * Render the corresponding template.
     * @param routingContext
     *            the context for the Vert.x web request
     * @param t
     *            the object with UI data that will be provided to the template
     * @return a {@link CompletableFuture} that completes when the template has been generated and egressed
     * to the client
     */
    public CompletableFuture<Void> renderTemplate(final RoutingContext routingContext, T t) {
        return renderTemplate(routingContext, t, 200);
    }

    /**
     * Render the corresponding template.
     * @param routingContext
     *            the context for the Vert.x web request
     * @param t
     *            the object with UI data that will be provided to the template
     * @param statusCode
     *            the status code that will be set on the response
     * @return a {@link CompletableFuture} that completes when the template has been generated and egressed
     * to the client
     */
    public CompletableFuture<Void> renderTemplate(final RoutingContext routingContext, T t, int statusCode) {
        logDebug("Rendering UI page", routingContext, t);
        // This is empty when no request context is bound to this thread or it has no locale. It is
        // read here on the calling thread, before work moves to the executor.
        Optional<String> resolvedLocale = Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getLocale).map(Locale::toLanguageTag);
        routingContext.put(dataKeyName, t);
        routingContext.put(MESSAGE_RESOURCE_KEY, messageResourceWrapper);
        routingContext.put(PREFERRED_LOCALE_KEY, resolvedLocale);
        // uiLanguage always holds a tag, because an empty preferred locale falls back to the
        // wrapper's default locale.
        routingContext.put(PREFERRED_LANGUAGE_KEY, messageResourceWrapper.getLocale(resolvedLocale).toLanguageTag());
        // Templates read uiNonce, so a blank or missing value is replaced and the page still gets
        // one.
        if (StringUtils.isBlank((CharSequence) routingContext.get("uiNonce"))) {
            log.warn("No nonce set for template '{}', creating one.", templateName);
            routingContext.put("uiNonce", NonceHandler.generateNonce());
        }
        // This map ends up with exactly two entries: the routing context and, once resolved, the
        // branding map.
        Map<String, Object> variables = new HashMap<>(2);
        variables.put(CONTEXT, routingContext);
        CompletableFuture<String> renderFuture = new CompletableFuture<>();
        // The tenant id is read on this thread before the async hop. Rendering then runs on the
        // executor once branding is available.
        getBrandingInformation().thenAcceptAsync(brandingMap -> {
            variables.put(BRANDING, brandingMap);
            engine.render(variables, TEMPLATE_BASE_PATH + templateName, res -> {
                if (res.succeeded()) {
                    renderFuture.complete(res.result().toString());
                    logDebug("Response body generated", routingContext, t);
                } else {
                    log.error("Operation failed for template: {} with contextId: {}", templateName,
                            getContextId(t), res.cause());
                    renderFuture.completeExceptionally(new RenderFailedException("Rendering failed for template: "
                            + templateName, res.cause()));
                }
            });
        }, executor).whenComplete((ignored, e) -> {
            if (e != null) {
                log.error("Operation failed for template: {} with contextId: {}", templateName,
                        getContextId(t), e);
                renderFuture.completeExceptionally(new RenderFailedException("Rendering failed for template: "
                        + templateName, e));
            }
        });

        // The response is written only after rendering succeeds. A render failure completes the
        // returned future exceptionally with RenderFailedException, and nothing is sent from here.
        return CompletableFutures.withContext(renderFuture, executor)
                .thenAcceptAsync(body -> Response.create()
                        .status(statusCode)
                        .data(body)
                        .header("Content-Type", "text/html")
                        .end(routingContext), executor);
    }

    /**
     * Returns an empty map when branding is not required or the lookup throws
     * IllegalArgumentException or IllegalStateException synchronously. The page then renders
     * without branding.
     */
    private CompletableFuture<Map<String,Object>> getBrandingInformation() {
        try {
            return requiresBranding
                    ? brandingStopGapOperations.getBranding(RequestContextThreadLocal.getTenantId())
                    : CompletableFuture.completedFuture(Collections.emptyMap());
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(Collections.emptyMap());
        } catch (IllegalStateException e) {
            return CompletableFuture.completedFuture(Collections.emptyMap());
        }
    }

    public void removeCookie(RoutingContext routingContext, String cookieKey) {
        routingContext.response().removeCookie(cookieKey);
    }
    /**
     * Add a cookie.
     *
     * Currently this cookie has the following attributes
     * - Name/KeyValue
     * - Path
     * - Secure flag
     * - HttpOnly flag
     * - MaxAge
     *
     * @param routingContext
     *            the context for the Vert.x web request
     * @param cookieKey
     *            the name of the property for the cookie
     * @param cookieVal
     *            the value to be associated with the property for the cookie
     */
    public void addCookie(RoutingContext routingContext, String cookieKey, String cookieVal) {
        // The value is stored as URL-safe Base64 of its UTF-8 bytes, so any text fits in the
        // cookie header. getCookie reverses this.
        Cookie cookie = Cookie.cookie(cookieKey, encodeCookieValue(cookieVal));
        cookie.setPath(DEFAULT_COOKIE_PATH);

        // Set the secure flag unless non-secure cookies are allowed by system property
        boolean allowNonSecureCookies = Boolean.parseBoolean(System.getProperty(ALLOW_NON_SECURE_COOKIES));
        // Boolean.parseBoolean treats an unset property, or any value other than "true" ignoring
        // case, as false.
        if (!allowNonSecureCookies) {
            cookie.setSecure(true);
        }

        cookie.setHttpOnly(true);
        cookie.setMaxAge(ONE_YEAR);
        routingContext.response().addCookie(cookie);
    }

    /**
     * Retrieves a cookie from the request and decodes it from Base64
     * @param routingContext the request from which to retrieve the cookie
     * @param cookieKey the name of the cookie to be retrieved
     * @return The decoded value of the cookie, if it exists and is base 64 encoded. Otherwise empty()
     */
    public Optional<String> getCookie(RoutingContext routingContext, String cookieKey) {
        // Empty when the cookie is absent, when it fails Base64 validation (which also expires it
        // on the response), or when it decodes to bytes that are not valid UTF-8.
        Cookie theCookie = routingContext.request().getCookie(cookieKey);
        return Optional.ofNullable(theCookie)
                .map(Cookie::getValue)
                .map(encodedCookieValue -> validateBase64AndDecodeCookie(routingContext, cookieKey, encodedCookieValue))
                .flatMap(Function.identity());
    }

    private void logDebug(String message, RoutingContext routingContext, T t) {
        if (log.isDebugEnabled()) {
            log.debug("{} for templateName: {} with contextId: {} and locale: {}",
                    message, templateName, getContextId(t),
                    routingContext.get(PREFERRED_LOCALE_KEY));
        }
    }

    private String getContextId(T t) {
        // Only FormSubmitData carries a context id; other data logs it as an empty string.
        return t instanceof FormSubmitData ? ((FormSubmitData) t).getContextId() : StringUtils.EMPTY;
    }

    private String encodeCookieValue(String cookieVal) {
        // base64URLSafe does not add padding as it's not needed
        return Base64.encodeBase64URLSafeString(cookieVal.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The strict decoder throws on malformed UTF-8 instead of substituting replacement characters.
     * A lone 0xFF byte, for example, yields empty rather than a garbled string.
     */
    private Optional<String> decodeCookieValue(String encodedCookieVal) {
        try {
            synchronized (strictUtf8Decoder) {
                return Optional.of(strictUtf8Decoder
                        .decode(ByteBuffer.wrap(Base64.decodeBase64(encodedCookieVal)))
                        .toString());
            }
        } catch (Exception e) {
            log.error("Failed to decode cookie value {}", encodedCookieVal, e);
            return Optional.empty();
        }
    }

    private Optional<String> validateBase64AndDecodeCookie(RoutingContext routingContext, String cookieName, String encodedCookieVal) {
        try {
            String validatedEncodedCookieVal = cookieValidationRunner.validateBase64EncodedCookie(encodedCookieVal);
            return decodeCookieValue(validatedEncodedCookieVal);
        } catch (ConstraintViolationException e) {
            log.debug("Cookie {} was invalid base 64 encoded, removing from context", cookieName);
            // Expires the malformed cookie on the response so the client stops resending it.
            routingContext.response().removeCookie(cookieName);
            return Optional.empty();
        }
    }
}
