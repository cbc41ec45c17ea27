/*
 * Adds fixed security headers and a Content-Security-Policy to each response, then passes the
 * request on once an optional per-tenant lookup finishes. The base policy comes from
 * evaluateContentSecurityPolicy, chosen by the strict flag. A frame-ancestors directive is then
 * appended, holding either the domains the supplier returns for the tenant ID in the thread-local
 * request context, or 'self' together with X-Frame-Options SAMEORIGIN. If the lookup fails, the
 * routing context is failed instead of advanced.
 */
package com.vmware.vidm.common.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A request handler to set Security Response Headers
 */
public class SecurityHeadersHandler extends AbstractRoutingContextHandler {

    /**
     * The leading space keeps the directive apart from the base policy, so "img-src https: data:
     * 'self';" becomes "img-src https: data: 'self'; frame-ancestors 'self'".
     */
    @VisibleForTesting
    static final String FRAME_ANCESTORS_PREFIX = " frame-ancestors ";
    static final String DEFAULT_FRAME_ANCESTORS = "'self'";
    static final String X_FRAME_SAME_ORIGIN = "SAMEORIGIN";

    static final String DEFAULT_CONTENT_SECURITY_POLICY = 
            "default-src blob: https: 'self' ; " +
            "script-src 'unsafe-inline' 'unsafe-eval' https: 'self' ; " + 
            "style-src 'unsafe-inline' https: 'self'; " +
            "img-src https: data: 'self';";
    
    /**
     * Both placeholders are filled with the same nonce, one for script-src and one for style-src.
     */
    static final String STRICT_CONTENT_SECURITY_POLICY = 
            "default-src 'self'; " + 
            "object-src 'none'; " +
            "base-uri 'none'; " +
            "script-src 'nonce-%s' https: 'self'; " +
            "style-src 'nonce-%s' https: 'self';";
    
    /**
     * The first placeholder gets the constructor's allowedDomains string as given, with no comma
     * replacement, and the next two get the nonce.
     */
    static final String STRICT_CONTENT_SECURITY_POLICY_WITH_ALLOWED_HOSTS = 
            "default-src %s 'self'; " + 
            "object-src 'none'; " +
            "base-uri 'none'; " +
            "script-src 'nonce-%s' https: 'self'; " +
            "style-src 'nonce-%s' https: 'self';";
    
    /**
     * Separates domains in the supplier's result, and each one is turned into a space because
     * frame-ancestors lists sources separated by spaces.
     */
    static final String CONTENT_SECURITY_DOMAIN_DELIMITER = ",";

    /**
     * Maps a tenant ID to a future of comma-separated frame-ancestor domains; a null or blank
     * result falls back to 'self'.
     */
    private final Optional<Function<String, CompletableFuture<String>>> contentSecurityPolicySupplierOpt;
    private final boolean strict;
    private final String allowedDomains;
    /**
     * Null makes StringUtils.isEmpty true in evaluateContentSecurityPolicy, so strict mode uses
     * the policy without allowed hosts.
     */
    private static final String NO_HOST = null;

    public SecurityHeadersHandler(
            Optional<Function<String, CompletableFuture<String>>> contentSecurityPolicySupplierOpt, boolean strict) {
        this(contentSecurityPolicySupplierOpt, strict, NO_HOST);
    }

    /**
     * Set any security headers
     * @param contentSecurityPolicySupplierOpt a supplier of the content security policy, that if present, should provide the policy from
     * the tenant ID, currently determined from the request context of the current thread
     * @param strict apply the strict Content-Security-Policy
     */
    public SecurityHeadersHandler(
            Optional<Function<String, CompletableFuture<String>>> contentSecurityPolicySupplierOpt, boolean strict,
            @Nullable String allowedDomains) {
        this.contentSecurityPolicySupplierOpt = contentSecurityPolicySupplierOpt;
        this.strict = strict;
        this.allowedDomains = allowedDomains;
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {
        routingContext.response().headers().add("X-XSS-Protection", "1; mode=block");
        routingContext.response().headers().add("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
        routingContext.response().headers().add("X-Content-Type-Options", "nosniff");
        // The policy is built before the asynchronous chain, so it reads the nonce from the
        // routing context as it is at this point.
        final String contentSecurityPolicy = evaluateContentSecurityPolicy(routingContext);
        // potentially retrieve the content security policy, using the tenant ID
        // from the current request
        (contentSecurityPolicySupplierOpt.map(
                supplier -> Optional.ofNullable(RequestContextThreadLocal.get())
                        .map(RequestContext::getTenantId)
                        .filter(StringUtils::isNotBlank)
                        .map(supplier))
                .flatMap(Function.identity())
                .orElse(CompletableFuture.completedFuture(null)))
        .thenApply(Optional::ofNullable)
        .thenApply(allowedAccessDomainsOpt -> allowedAccessDomainsOpt
                .filter(StringUtils::isNotBlank)
                .map(allowedAccessDomains -> {
                    log.trace("Setting {} Content-Security-Policy header to domains {}",
                            strict ? "strict" : "default",
                            allowedAccessDomains);
                    // For example "a.example,b.example" becomes "a.example b.example", giving the
                    // directive " frame-ancestors a.example b.example".
                    String domains = StringUtils.replace(
                            allowedAccessDomains, CONTENT_SECURITY_DOMAIN_DELIMITER, " ");
                    routingContext.response().headers().add("Content-Security-Policy",
                            contentSecurityPolicy + FRAME_ANCESTORS_PREFIX + domains);
                    return routingContext;
                })
                .orElseGet(() -> {
                    // Reached when there is no supplier, no request context or a blank tenant ID
                    // (a completed null future stands in), or when the supplier yields null or
                    // blank.
                    log.trace("Setting default X-Frame-Options and {} Content-Security-Policy",
                            strict ? "strict" : "default");
                    // Only this branch sets X-Frame-Options; with tenant domains, framing is
                    // governed by the frame-ancestors directive alone.
                    routingContext.response().headers().add("X-Frame-Options", X_FRAME_SAME_ORIGIN);
                    routingContext.response().headers().add("Content-Security-Policy",
                            contentSecurityPolicy + FRAME_ANCESTORS_PREFIX + DEFAULT_FRAME_ANCESTORS);
                    return routingContext;
                })
        ).whenComplete((ctx, error) -> {
            // The error is set when the supplier's future fails or when a header step throws, and
            // the request goes to failure handling rather than next.
            if (error != null) {
                routingContext.fail(error);
            } else {
                ctx.next();
            }
        });
    }
    
    /**
     * With strict off, the default policy is returned and allowedDomains is ignored.
     */
    private String evaluateContentSecurityPolicy(RoutingContext routingContext) {
        if (!strict) {
            return DEFAULT_CONTENT_SECURITY_POLICY;
        }
        // The value stored under uiNonce is formatted into the strict policy as the script and
        // style nonce.
        String nonce = routingContext.get("uiNonce");
        // StringUtils.isEmpty is true only for null or "", so a whitespace-only allowedDomains
        // still takes the allowed-hosts branch.
        if (StringUtils.isEmpty(allowedDomains)) {
            return String.format(STRICT_CONTENT_SECURITY_POLICY, nonce, nonce);
        } else {
            return String.format(STRICT_CONTENT_SECURITY_POLICY_WITH_ALLOWED_HOSTS, allowedDomains, nonce, nonce);
        }
    }
}
