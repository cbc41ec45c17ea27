package com.vmware.vidm.common.vertx.helpers;

import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.vertx.auth.TenantIdResolver;
import com.vmware.vidm.common.vertx.tenant.TenantInPathRerouter;

import io.vertx.core.MultiMap;
import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Uri builder is intended to build and validate uri-s for vidm.
 */
public class VidmUriBuilder {

    private static final Logger log = LoggerFactory.getLogger(VidmUriBuilder.class);
    /** The Constant FORWARDED_PROTOCOL_HEADER. */
    public static final String FORWARDED_PROTOCOL_HEADER = "X-Forwarded-Proto";
    /** The Constant FORWARDED_PORT_HEADER. */
    public static final String FORWARDED_PORT_HEADER = "X-Forwarded-Port";
    /** The Constant HTTPS SCHEME. */
    public static final String HTTPS_SCHEME = "https";
    /** The Constant DEFAULT_HTTPS_PORT. */
    public static final int DEFAULT_HTTPS_PORT = 443;

    /** The Constant HTTP SCHEME. */
    public static final String HTTP_SCHEME = "http";
    /** The Constant DEFAULT_HTTP_PORT. */
    public static final int DEFAULT_HTTP_PORT = 80;
    /** The Constant PORT_UNDEFINED. */
    public static final int PORT_UNDEFINED = -1;

    /**
     * Context, tenant, resource path. Example: context "ctx", tenant "t1", path "a/b" gives
     * "/ctx/t/t1/a/b".
     */
    private static String TENANT_IN_PATH_FORMAT = "/%s/t/%s/%s";

    /**
     * Group 1 is the first segment and group 2 is the rest without its leading slash. "/ctx/a/b"
     * gives "ctx" and "a/b". "/ctx" gives "ctx" and "", so the result ends in "/".
     */
    private static Pattern patternForSeparatingContextAndPath =Pattern.compile("^/([^/]*)/?(.*)$");

    /**
     * Groups 1 and 3 are read as context and resource path. Group 2 is discarded when the tenant
     * segment is rebuilt.
     */
    private static Pattern contextPathWithTenantPattern = Pattern
            .compile(TenantInPathRerouter.TENANT_IN_PATH_PATTERN);

    private final URIBuilder uriBuilder;
    private final RoutingContext context;
    private final boolean isTenantInHostEnabled;
    private final boolean isTenantInPathEnabled;
    private final Function<String, String> aliasProvider;

    /**
     * Instantiates a new uri builder.
     *
     * @param context current request routing context
     * @param baseUri the base uri, when empty current host details are used instead
     * @param isTenantInPathEnabled true to enable tenant in path support. Tenant determined from context
     * @param aliasProvider for tenant ID
     */
    public VidmUriBuilder(final RoutingContext context, final Optional<String> baseUri,
            final boolean isTenantInPathEnabled, Function<String, String> aliasProvider) {
        this.context = context;
        // Host rewriting applies only when the host came from the request and path mode was not
        // requested.
        this.isTenantInHostEnabled = !baseUri.isPresent() && !isTenantInPathEnabled;
        this.aliasProvider = aliasProvider;

        if (baseUri.isPresent()) {
            // A base URI must be absolute with a non-blank host. Anything else, including a
            // URI.create syntax error, ends in IllegalArgumentException.
            uriBuilder = baseUri
                    .map(URI::create)
                    .filter(URI::isAbsolute)
                    .filter(uri -> StringUtils.isNotBlank(uri.getHost()))
                    .map(URIBuilder::new)
                    .orElseThrow(() -> new IllegalArgumentException("Base URI must be absolute."));
        } else {
            // create default builder with current absolute url
            uriBuilder = new URIBuilder();
            uriBuilder.setHost(resolveRequestHost());
            // The port is set before the scheme, because the scheme falls back on the port.
            uriBuilder.setPort(resolveRequestPort());
            uriBuilder.setScheme(resolveRequestScheme(uriBuilder.getPort()));
        }
        // Path mode also needs a Reroute.tenantId entry in the routing context.
        this.isTenantInPathEnabled = isTenantInPathEnabled
                && context.get("Reroute.tenantId") != null;
    }

    /**
     * Specify the path to the resource.
     *
     * @param path resource path
     * @return this uri builder
     * @see URIBuilder#setPath(String)
     */
    public VidmUriBuilder withPath(String path) {
        uriBuilder.setPath(path);
        return this;
    }

    /**
     * Append specified path to the resource.
     *
     * @param path resource path to append
     * @return this uri builder
     * @see URIBuilder#setPath(String)
     */
    public VidmUriBuilder append(String path) {
        // A null or blank path leaves the builder unchanged. Otherwise one '/' is inserted: "/a"
        // plus "b" gives "/a/b", and a null current path gives "/b".
        return Optional.ofNullable(path)
                .filter(StringUtils::isNotBlank)
                .map(val -> withPath(Optional.ofNullable(uriBuilder.getPath()).orElse("") + '/' + val))
                .orElse(this);
    }

    /**
     * Specify the query parameters.
     *
     * @param params query parameters
     * @return this uri builder
     * @see URIBuilder#setParameters(List)
     */
    public VidmUriBuilder withQueryParams(MultiMap params) {
        // Replaces all existing parameters. Null values are dropped, and repeated keys stay as
        // separate pairs.
        uriBuilder.setParameters(params.entries().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
        return this;
    }

    /**
     * Adds query parameter.
     *
     * @param name the name
     * @param value the value
     * @return this uri builder
     * @see URIBuilder#setParameter(String, String)
     */
    public VidmUriBuilder withQueryParam(String name, Object value) {
        // A null value adds nothing and removes nothing. A non-null value replaces any parameter
        // of the same name.
        Optional.ofNullable(value)
                .map(String::valueOf)
                .ifPresent(val -> uriBuilder.setParameter(name, val));
        return this;
    }

    /**
     * Clears query parameters.
     *
     * @return this uri builder
     */
    public VidmUriBuilder clearQueryParams() {
        uriBuilder.clearParameters();
        return this;
    }

    /**
     * Specify the URI fragment
     *
     * @param fragment the part of the scheme specific part of the URI
     * @return this uri builder
     * @see URIBuilder#setFragment(String)
     */
    public VidmUriBuilder withFragment(String fragment) {
        uriBuilder.setFragment(fragment);
        return this;
    }

    /**
     * Builds immutable URI instance.
     *
     * @return the uri
     */
    public URI build() {
        // The tenant comes from the thread-local request context, passed through the alias
        // provider. Without one, the URI is built unchanged.
        String tenantId = Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getTenantId)
                .map(aliasProvider)
                .orElse(null);
        if (log.isDebugEnabled()) {
            log.debug("Building : Tenant:{}, isTenantInPathEnabled:{}, Host:{}, isTenantInHostEnabled:{}",
                    tenantId, isTenantInPathEnabled, uriBuilder.getHost(), isTenantInHostEnabled);
        }
        if (StringUtils.isNotBlank(tenantId)) {
            // Path mode takes precedence over host mode. Both rewrite this builder in place.
            if (isTenantInPathEnabled) {
                return withTenantInPath(tenantId).toURI();
            }
            if (isTenantInHostEnabled) {
                return withTenantInHost(tenantId).toURI();
            }
        }
        return toURI();
    }

    private URI toURI() {
        String scheme = uriBuilder.getScheme();
        int port = uriBuilder.getPort();
        // Default ports are omitted. Example: https on 443 yields no port in the URI. Port 8443 is
        // kept.
        if ((port == VidmUriBuilder.DEFAULT_HTTP_PORT && VidmUriBuilder.HTTP_SCHEME.equalsIgnoreCase(scheme))
                || (port == VidmUriBuilder.DEFAULT_HTTPS_PORT && VidmUriBuilder.HTTPS_SCHEME.equalsIgnoreCase(scheme))) {
            uriBuilder.setPort(VidmUriBuilder.PORT_UNDEFINED);
        }
        return asUri(uriBuilder);
    }

    private VidmUriBuilder withTenantInPath(final String tenantId) {
        // Nothing is inserted when there is no path.
        if (StringUtils.isBlank(uriBuilder.getPath()) || StringUtils.isBlank(tenantId)) {
            return this;
        }

        // Both patterns are anchored on a leading slash, so "api/x" becomes "/api/x".
        String processedPath = StringUtils.prependIfMissing(uriBuilder.getPath(), "/", "/");
        Matcher contextPathWithTenantMatcher = contextPathWithTenantPattern.matcher(processedPath);
        if(contextPathWithTenantMatcher.matches()) {
            String context = contextPathWithTenantMatcher.group(1);
            String resourcePath = contextPathWithTenantMatcher.group(3);
            return withPath(String.format(TENANT_IN_PATH_FORMAT, context, tenantId, resourcePath));
        }

        Matcher matcherForSeparatingContextAndPath = patternForSeparatingContextAndPath.matcher(processedPath);
        if (matcherForSeparatingContextAndPath.matches()) {
            String context = matcherForSeparatingContextAndPath.group(1);
            String resourcePath = matcherForSeparatingContextAndPath.group(2);
            return withPath(String.format(TENANT_IN_PATH_FORMAT, context, tenantId, resourcePath));
        }
        return this;
    }

    private VidmUriBuilder withTenantInHost(String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return this;
        }
        String host = uriBuilder.getHost();
        String tenantIdFromHostname = TenantIdResolver.getTenantIdFromHostname(host);
        // When no tenant is found in the host, the host stays as it is.
        if (StringUtils.isNotBlank(tenantIdFromHostname)) {
            // TODO validate is the same with tenant from context?
            uriBuilder.setHost(StringUtils.replaceOnce(host, tenantIdFromHostname, StringUtils.lowerCase(tenantId)));
        }
        return this;
    }

    private int resolveRequestPort() {
        // The forwarded port wins. A value that fails to parse is logged and the request
        // authority's port is used.
        final String customPort = context.request().getHeader(FORWARDED_PORT_HEADER);
        if (StringUtils.isNotBlank(customPort)) {
            try {
                return Integer.parseInt(customPort);
            } catch (RuntimeException ex) {
                log.warn("Failed to parse custom port header.", ex);
            }
        }
        return context.request().authority().port();
    }

    private String resolveRequestScheme(final int resolvedPort) {
        final String forwardedScheme = context.request().getHeader(FORWARDED_PROTOCOL_HEADER);
        // The forwarded scheme is used as sent. Without it, 80 gives http, 443 gives https, and
        // any other port keeps the request's own scheme.
        if (StringUtils.isNotBlank(forwardedScheme)) {
            return forwardedScheme;
        }
        switch (resolvedPort) {
            case DEFAULT_HTTP_PORT:
                return HTTP_SCHEME;
            case DEFAULT_HTTPS_PORT:
                return HTTPS_SCHEME;
            default:
                return context.request().scheme();
        }
    }

    private String resolveRequestHost() {
        return TenantIdResolver.getHostname(context);
    }

    private static URI asUri(URIBuilder builder) {
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            // Rethrown unchecked so the builder methods need no throws clause.
            throw new RuntimeException("Failed to build uri : " + builder, e);
        }
    }

}
