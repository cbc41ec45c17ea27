package com.vmware.vidm.common.vertx.auth;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves hostname, client host and tenant id for a request. Each result is cached in the routing
 * context under a TenantIdResolver.* key, so later calls for the same request reuse it.
 */
public class TenantIdResolver {

    private static final Logger log = LoggerFactory.getLogger(TenantIdResolver.class);

    private static final String TENANT_RESOLVER_HOSTNAME = "TenantIdResolver.hostname";
    private static final String TENANT_RESOLVER_TENANT_ID = "TenantIdResolver.tenantId";
    private static final String TENANT_RESOLVER_TENANT_ID_SOURCE = "TenantIdResolver.tenantId.source";
    protected static final String TENANT_RESOLVER_CLIENT_HOST = "TenantIdResolver.clientHost";
    private static final String TENANT_RESOLVER_ORIGINAL_TENANT_ID = "TenantIdResolver.originalTenantId";
    public static final String CUSTOM_TENANT_ID_HEADER = "x-tenant-id";
    public static final String CUSTOM_HOST_HEADER = "x-host";
    public static final String CUSTOM_FORWARDED_FOR_HEADER = "x-forwarded-for";
    public static final String CUSTOM_REAL_IP_HEADER = "x-real-ip";

    public static final String LOCALHOST = "localhost";

    /**
     * The hostname is cached per request, and a blank cached value is recomputed. The Host
     * authority wins, then the host of the absolute URI. Only a localhost result is replaced, and
     * only by a non-blank x-host header.
     */
    public static String getHostname(@Nonnull final RoutingContext routingContext) {
        if (StringUtils.isNotBlank(routingContext.get(TENANT_RESOLVER_HOSTNAME))) {
            return routingContext.get(TENANT_RESOLVER_HOSTNAME);
        }

        final HttpServerRequest request = routingContext.request();
        HostnameSource hostnameSource = HostnameSource.HOST_HEADER;

        String hostname = null;
        if (request.authority() != null) {
            hostname = request.authority().host();
        }
        if (hostname == null) {
            // Reached only when the request has no authority; URI.create throws on an unparsable
            // absolute URI.
            hostname = URI.create(request.absoluteURI()).getHost();
            hostnameSource = HostnameSource.SERVER_NAME;
        }

        // Fall back to X-Host header in case it was localhost
        if (isLocalhost(hostname)) {
            final String xHost = request.getHeader(CUSTOM_HOST_HEADER);
            if (StringUtils.isNotBlank(xHost)) {
                hostname = xHost;
                hostnameSource = HostnameSource.X_HOST_HEADER;
            }
        }

        routingContext.put(TENANT_RESOLVER_HOSTNAME, hostname);

        log.debug("Hostname: "  + hostname + " from source " + hostnameSource.name());

        return hostname;
    }


    /**
     * Fetch the client host for the request. There are different ways in which the
     * client's real ip gets propagated based on the components it passes through.
     * This method is aimed at getting the real host depending on the headers
     *
     * @param routingContext
     *
     * @return client host at the time of request.
     */
    static String getClientHost(@Nonnull final RoutingContext routingContext, Function<String, Boolean> knownForwarderMatcher) {

        // Return the pre-computed host if available.
        if (StringUtils.isNotBlank(routingContext.get(TENANT_RESOLVER_CLIENT_HOST))) {
            return routingContext.get(TENANT_RESOLVER_CLIENT_HOST);
        }

        // Order is x-forwarded-for, then x-real-ip, then the socket's remote address. x-real-ip is
        // read only when x-forwarded-for is empty after cleaning. An x-forwarded-for whose entries
        // are all known forwarders skips x-real-ip and falls to the remote address.
        final HttpServerRequest request = routingContext.request();
        final String originalXffHeader = request.getHeader(CUSTOM_FORWARDED_FOR_HEADER);
        log.debug(" {} - {}", CUSTOM_FORWARDED_FOR_HEADER, originalXffHeader);

        // We don't really know how many values are actually set.
        final String xForwardedForHeader = cleanHeader(originalXffHeader);

        String clientHost;
        ClientHostSource source;
        if (!xForwardedForHeader.isEmpty()) {
            // XFF - last known proxy
            List<String> forwardedAddresses = Arrays.asList(xForwardedForHeader.split(","));
            Collections.reverse(forwardedAddresses);

            // The first value is not necessarily the original client's IP. find the first value that is not a known
            // forwarder
            clientHost = forwardedAddresses.stream().map(String::trim).filter(StringUtils::isNotBlank)
                    .filter(address -> !knownForwarderMatcher.apply(address)).findFirst().orElse("");
            source = ClientHostSource.X_FORWARDED_FOR;
            log.debug(" Selected X-Forwarded-For value : {}", clientHost);
        } else {
            // PROXY - real ip
            clientHost = cleanHeader(request.getHeader(CUSTOM_REAL_IP_HEADER));
            source = ClientHostSource.X_REAL_IP;
        }

        if (StringUtils.isBlank(clientHost)) {
            // REMOTE_ADDR
            clientHost = request.remoteAddress().host();
            source = ClientHostSource.REMOTE_ADDR;
        }

        routingContext.put(TENANT_RESOLVER_CLIENT_HOST, clientHost);

        log.debug("ClientHost: " + clientHost + " from source " + source.name());

        return clientHost;
    }

    @Nullable
    public static String getTenantId(@Nonnull final RoutingContext routingContext) {
        // The validated token is read from the "token" context entry. The root tenant id is null,
        // so isServiceToken receives an empty Optional.
        return getTenantId(routingContext, Optional.ofNullable(routingContext.get("token")).map(AuthToken.class::cast),
                () -> null);
    }

    @Nullable
    public static String getOriginalTenantId(@Nonnull final RoutingContext routingContext) {
        return getOriginalTenantId(routingContext,
                Optional.ofNullable(routingContext.get("token")).map(AuthToken.class::cast), () -> null);
    }

    /**
     * Gets the tenant id of a request. When the request is validated, the token infotmation must exist in the context.
     * In that case, attemps to resolve <tenantId> using the token. If it was not possible, the <tenantId> is fetched
     * from the request hostname/path/header.
     * When the request is not validated, the method just return the tenantd in the request but the resolution is
     * cached.
     *
     * @param routingContext
     *            Request context.
     * @param validatedToken
     *            Optional of validate Auth Token.
     * @param rootTenantIdSupplier
     *            Root tenant Id supplier
     * @return <tenantId> of the request.
     */
    @Nullable
    static String getTenantId(final RoutingContext routingContext, Optional<AuthToken> validatedToken,
            Supplier<String> rootTenantIdSupplier) {

        final Optional<TenantResolution> resolution = getTenantResolution(routingContext, validatedToken,
                rootTenantIdSupplier);
        return resolution.isPresent() ? resolution.get().getTenantId() : null;
    }

    @Nullable
    static String getOriginalTenantId(final RoutingContext routingContext, Optional<AuthToken> validatedToken,
            Supplier<String> rootTenantIdSupplier) {

        // Kept under its own key because a resolution rebuilt from the tenant id cache carries the
        // upper-cased id as its original.
        final String cachedOriginalTenantId = routingContext.get(TENANT_RESOLVER_ORIGINAL_TENANT_ID);
        if (StringUtils.isNotBlank(cachedOriginalTenantId)) {
            log.debug("Returning cached original tenant info : {}", cachedOriginalTenantId);
            return cachedOriginalTenantId;
        }

        // Computed fresh rather than through getTenantResolution, so this call writes only the
        // original id key, and only when it is non-blank.
        Optional<TenantResolution> resolved = computeTenantResolution(routingContext, validatedToken,
                rootTenantIdSupplier);
        resolved.ifPresent(res -> {
            if (StringUtils.isNotBlank(res.getOriginalTenantId()))
                routingContext.put(TENANT_RESOLVER_ORIGINAL_TENANT_ID, res.getOriginalTenantId());
        });
        return resolved.map(TenantResolution::getOriginalTenantId).orElse(null);
    }

    /**
     * Gets the tenant resolution object. When the request is not validated, the method fishes out the resolution from
     * the cached resolution. If not found the resolution is cached and returned . Otherwise, attemps to resolve
     * <tenantId> using the token. If it was not possible, the <tenantId> is fetched from the request
     * hostname/path/header.
     *
     * @param routingContext
     *            Request context.
     * @param validatedAuthToken
     *            Optional of validate Auth Token.
     * @return tenant resolution of the request.
     */
    @Nullable
    private static Optional<TenantResolution> getTenantResolution(final RoutingContext routingContext,
            Optional<AuthToken> validatedAuthToken, Supplier<String> rootTenantIdSupplier) {

        // Try to get cached tenant resolution from routing context
        final Optional<TenantResolution> cached = getCachedTenantResolution(routingContext, validatedAuthToken);

        if (cached.isPresent()) {
            log.debug("Returning cached tenant info : {}", cached);
            return cached;
        }

        // Resolve the tenant id from request
        final Optional<TenantResolution> resolved = computeTenantResolution(routingContext, validatedAuthToken,
                rootTenantIdSupplier);

        resolved.ifPresent(resolution -> {
            log.debug("Caching and returning resolved tenant info : {}", resolved);
            // All three keys are written together. The source key decides whether a later call
            // holding a token trusts this entry.
            routingContext.put(TENANT_RESOLVER_TENANT_ID, resolution.getTenantId());
            // When the token wins, the original id is the token's tenant id as given.
            routingContext.put(TENANT_RESOLVER_ORIGINAL_TENANT_ID, resolution.getOriginalTenantId());
            routingContext.put(TENANT_RESOLVER_TENANT_ID_SOURCE, resolution.getSource());
        });
        return resolved;
    }

    /**
     * Gets the tenant resolution from the request. Attemps to resolve <tenantId> using the
     * token. If it was not possible, the <tenantId> is fetched from the request hostname/path/header.
     *
     * @param routingContext
     *            Request context.
     * @param validatedAuthToken
     *            Optional of validate Auth Token.
     * @return tenant resolution of the request.
     */
    private static Optional<TenantResolution> computeTenantResolution(final RoutingContext routingContext,
            final Optional<AuthToken> validatedAuthToken, final Supplier<String> rootTenantIdSupplier) {

        final Optional<TenantResolution> basicTenantResolution = getBasicTenantResolution(routingContext);

        // The token is consulted only when the request itself yields a tenant. With no basic
        // resolution the result is empty even if a validated token exists.
        return basicTenantResolution
                .map(resolution -> validatedAuthToken
                        .filter(token -> isAuthTokenSourcePreferred(getHostname(routingContext), resolution, token,
                                rootTenantIdSupplier))
                        .map(token -> new TenantResolution(token.getTenantId(),
                                TenantIdSource.AUTH_TOKEN)).orElse(resolution));

    }

    /**
     * Gets the cached tenant resolution. The resolution is returned based on the validatedAuthToken presence or not.
     * When the token is present, an auth token source check is made to tell whether to trust the resolution or not.
     *
     * @param routingContext
     *            Request context.
     * @param validatedAuthToken
     *            Optional of validate Auth Token.
     * @return cached tenant resolution of the request.
     */
    private static Optional<TenantResolution> getCachedTenantResolution(final RoutingContext routingContext,
            final Optional<AuthToken> validatedAuthToken) {

        // If a validated AuthToken is available, only trust a cached resolution that came from the auth token.
        // Otherwise return any cached tenantResolution
        if (validatedAuthToken.map(token -> Objects.equals(routingContext.get(TENANT_RESOLVER_TENANT_ID_SOURCE),
                TenantIdSource.AUTH_TOKEN))
                .orElseGet(() -> StringUtils.isNotBlank(routingContext.get(TENANT_RESOLVER_TENANT_ID)))) {
            // Reached when a token is present and the cached source is AUTH_TOKEN, or when there
            // is no token and a non-blank id is cached. A hostname-derived entry is therefore
            // re-resolved once a token appears. Rebuilding from the upper-cased id makes this
            // resolution's original id upper-case too.
            return Optional.of(new TenantResolution(routingContext.get(TENANT_RESOLVER_TENANT_ID),
                    routingContext.get(TENANT_RESOLVER_TENANT_ID_SOURCE)));
        }

        return Optional.empty();
    }

    /**
     * Gets the basic tenant resolution. The resolution is done based on the request hostname/path/header.
     *
     * @param routingContext
     *            Request context.
     * @return basic <tenantId> resolution of the request.
     */
    private static Optional<TenantResolution> getBasicTenantResolution(final RoutingContext routingContext) {
        final HttpServerRequest request = routingContext.request();

        // Precedence: a "Reroute.tenantId" context value (reported as PATH), then the x-tenant-id
        // header as sent, then the first hostname label.
        if (StringUtils.isNotBlank(routingContext.get("Reroute.tenantId"))) {
            return Optional.of(
                    new TenantResolution(routingContext.get("Reroute.tenantId"), TenantIdSource.PATH));
        }
        if (StringUtils.isNotBlank(request.getHeader(CUSTOM_TENANT_ID_HEADER))) {
            return Optional.of(new TenantResolution(request.getHeader(CUSTOM_TENANT_ID_HEADER),
                    TenantIdSource.X_TENANT_ID_HEADER));
        }
        final String tenantIdFromHost = getTenantIdFromHostname(routingContext);
        if (StringUtils.isNotBlank(tenantIdFromHost)) {
            return Optional.of(new TenantResolution(tenantIdFromHost, TenantIdSource.HOSTNAME));
        }

        log.debug("No tenantId found for request.");
        return Optional.empty();
    }

    /**
     * Decides whether the tenant of the authToken should be preferred over the resolution of the current request.
     *
     * @param requestHostname
     *            request hostname.
     * @param resolution
     *            resolution of current request.
     * @param token
     *            authToken.
     * @param rootTenantIdSupplier
     *            Root tenant Id supplier
     * @return true if the token is for a different tenant, is not a service token, the request was resolved from its
     *         hostname and the token issuer hostname matches the request hostname.
     */
    private static boolean isAuthTokenSourcePreferred(final String requestHostname, final TenantResolution resolution,
            final AuthToken token, final Supplier<String> rootTenantIdSupplier) {

        // Equal ignoring case means the request's resolution already agrees with the token.
        if (StringUtils.equalsIgnoreCase(resolution.getTenantId(), token.getTenantId())) {
            return false;
        }

        // Service tokens never override the request's tenant.
        if (AuthTokenValidator.isServiceToken(token, Optional.ofNullable(rootTenantIdSupplier.get()))) {
            return false;
        }

        log.debug("Trying to resolve from AuthToken[Issuer:{} ,TenantId: {}] and {}", token.getIssuer(),
                token.getTenantId(), resolution);

        // Only a hostname-derived tenant can be overridden, and only when the issuer host equals
        // the request hostname ignoring case. PATH and header sources always stand.
        if (TenantIdSource.HOSTNAME.equals(resolution.getSource())) {
            try {
                final String issuerHostname = URI.create(token.getIssuer()).toURL().getHost();
                final boolean isIssuerMatched = StringUtils.equalsIgnoreCase(requestHostname, issuerHostname);
                if (!isIssuerMatched) {
                    log.warn("Request hostname({}) doesn't match with issuerHostname({}) in token", requestHostname,
                            issuerHostname);
                }
                return isIssuerMatched;
            } catch (Exception e) {
                // Any failure parsing the issuer, such as a relative URI that toURL rejects,
                // leaves the request's own resolution in place.
                log.warn("Incorrect issuer in the token : {}", token.getIssuer(), e);
            }
        }

        return false;
    }

    @Nullable
    private static String getTenantIdFromHostname(@Nonnull final RoutingContext routingContext) {
        final String hostname = getHostname(routingContext);
        if (StringUtils.isBlank(hostname)) {
            return null;
        }
        return getTenantIdFromHostname(hostname);
    }

    /**
     * Matches "localhost" in any case, or a lower-case "localhost:" followed by anything.
     */
    static boolean isLocalhost(String hostname) {
        return StringUtils.isNotBlank(hostname)
                && (LOCALHOST.equalsIgnoreCase(hostname) || hostname.startsWith(LOCALHOST + ":"));
    }

    public static String getTenantIdFromHostname(String hostname) {
        String tenantId = null;
        if (StringUtils.isNotBlank(hostname) && !isIPv4Address(hostname)) {
            // Filter out host names which don't contain a domain portion
            // (for example: localhost, lab24)
            if (hostname.indexOf('.') <= 0) {
                return null;
            }
            StringTokenizer st = new StringTokenizer(hostname, ".");
            tenantId = st.nextToken();
            if ("www".equalsIgnoreCase(tenantId)) {
                tenantId = st.hasMoreTokens() ? st.nextToken() : null;
            }
        }

        return StringUtils.isNotBlank(tenantId) ? tenantId : null;
    }

    private static boolean isIPv4Address(@Nonnull final String ipAddress) {
        final String[] parts = ipAddress.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        for (final String iPPart : parts) {
            if (!iPPart.matches("\\d+")) {
                return false;
            }
            try {
                final int i = Integer.parseInt(iPPart);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            } catch (final NumberFormatException e) {
                log.debug("NumberFormatException during validation of this part: {} of ipaddress: {}", iPPart,
                        ipAddress);
                return false;
            }
        }
        return true;
    }

    private static String cleanHeader(final String inputHeader) {
        return inputHeader == null ? ""
                                   : inputHeader.replaceAll("[^\\da-fA-F.:,\\s]", "") // remove everything but hex digits, ., :, commas and whitespace
                                           .trim(); // remove leading and trailing space
    }

    private static String trimPort(String host) {
        return StringUtils.substringBefore(host, ":");
    }

    /**
     * Source of a hostname
     */
    private enum HostnameSource {
        HOST_HEADER, X_HOST_HEADER, SERVER_NAME
    }

    /**
     * Source of a <tenantId> resolution
     */
    public static enum TenantIdSource {
        HOSTNAME, PATH, X_TENANT_ID_HEADER, AUTH_TOKEN
    }

    /**
     * Source of the ClientHost
     */
    private enum ClientHostSource {
        X_REAL_IP, X_FORWARDED_FOR, REMOTE_ADDR
    }

    /**
     * Result of a <tenantId> resolution
     */
    public static class TenantResolution {
        private final String tenantId;
        private final String originalTenantId;
        private final TenantIdSource source;

        /**
         * The id is upper-cased for matching, and the value as given is kept as the original;
         * StringUtils.upperCase returns null for null.
         */
        public TenantResolution(String tenantId, TenantIdSource source) {
            this.originalTenantId = tenantId;
            this.tenantId = StringUtils.upperCase(tenantId);
            this.source = source;
        }

        public String getTenantId() {
            return this.tenantId;
        }

        public String getOriginalTenantId() {
            return this.originalTenantId;
        }

        public TenantIdSource getSource() {
            return this.source;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("TenantResolution[id: ").append(this.tenantId).append(", source: ")
                    .append(this.source).append("]").toString();
        }
    }

}
