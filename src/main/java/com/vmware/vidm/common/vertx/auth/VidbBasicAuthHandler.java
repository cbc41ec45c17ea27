/*
 * Exchanges HTTP Basic credentials for a bearer token, but only on request paths matched by
 * configured regexes. The constructor compiles comma-separated patterns from the properties map.
 * getAuthToken then checks the request URI against those patterns and decodes the credentials. It
 * either delegates to a custom handler object stored in the same map, or asks an access-control
 * token endpoint through OAuthTokenProvider and a shared pooled HTTP client, waiting for the
 * result. A null return means no token was obtained, whatever the reason.
 */
package com.vmware.vidm.common.vertx.auth;

import com.google.common.base.Splitter;
import com.google.common.net.UrlEscapers;
import com.vmware.vidm.common.gateway.mesh.GatewayToken;
import com.vmware.vidm.common.gateway.mesh.OAuthTokenProvider;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VidbBasicAuthHandler {
    public static final String ACS_ENDPOINT_PROPERTY_KEY = "usergroup.vidm.gateway.mesh.accesscontrol.api.endpoint";
    public static final String BASIC_AUTH_ENDPOINTS_REGEX = "basic.auth.endpoints.regex";

    public static final String BASIC_AUTH_CUSTOM_GET_AUTH = "basic.auth.custom.handler";

    private static final Logger log = LoggerFactory.getLogger(VidbBasicAuthHandler.class);
    private final static String COLON_SEPARATOR = ":";
    /**
     * One static client with a pool size of 100, shared by every instance of this handler.
     */
    private static final HttpClient httpClient = new VertxHttpClientProvider().provide(
            ClientConfig.newConfig().withMaxPoolSize(100));
    private final Map<String, Object> customProperties;

    private final String REGEX_SEPERATOR = ",";
    /**
     * Stays empty when the regex property is absent, so getAuthToken returns null for every
     * request, because noneMatch on an empty stream is true.
     */
    private List<Pattern> endpointPatterns = new ArrayList<>();

    public VidbBasicAuthHandler(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
        if (customProperties.containsKey(VidbBasicAuthHandler.BASIC_AUTH_ENDPOINTS_REGEX)) {
            String basicAuthEndpointsRegexStr =
                    String.valueOf(customProperties.get(VidbBasicAuthHandler.BASIC_AUTH_ENDPOINTS_REGEX));
            // Splits on plain commas, so a single pattern cannot contain a comma. For example
            // "/api/.*,/v1/token" yields two patterns. An invalid pattern makes Pattern.compile
            // throw from the constructor.
            String[] basicAuthEndpoints = basicAuthEndpointsRegexStr.split(REGEX_SEPERATOR);
            for (String basicAuthEndpoint : basicAuthEndpoints) {
                endpointPatterns.add(Pattern.compile(basicAuthEndpoint));
            }
        }
    }

    /**
     * Returns null unless the decoded text splits into exactly two non-empty parts on colons.
     * "user:pa:ss" gives three parts and is rejected. ":secret" gives one part, because empty
     * parts are dropped. " user : pw " gives "user" and "pw", because results are trimmed.
     */
    private static BasicCredentials getBasicCredentialsFromHeader(String authorizationHeader) {

        // basic authorization header format is username:password(base-64 encoded)
        if (Base64.isBase64(authorizationHeader)) {
            final String decodedClientAuth = new String(Base64.decodeBase64(authorizationHeader), StandardCharsets.UTF_8);
            if (decodedClientAuth.contains(COLON_SEPARATOR)) {
                final List<String> authorization =
                        Splitter.on(COLON_SEPARATOR).omitEmptyStrings().trimResults().splitToList(decodedClientAuth);
                if (authorization.size() == 2) {
                    return new BasicCredentials(authorization.get(0), authorization.get(1));
                }
            }
        }
        return null;
    }

    public String getAuthToken(final String tenantId, final String credentials, final RoutingContext context) {
        try {
            // matches() must cover the whole request URI, including any query string, not just a
            // prefix.
            if (customProperties.isEmpty() || (!customProperties.containsKey(ACS_ENDPOINT_PROPERTY_KEY)
                    && !customProperties.containsKey(BASIC_AUTH_CUSTOM_GET_AUTH)) || endpointPatterns.stream()
                    .noneMatch(pattern -> pattern.matcher(context.request().uri()).matches())) {
                return null;
            }

            final BasicCredentials basicCredentials = getBasicCredentialsFromHeader(credentials);
            if (basicCredentials == null) {
                return null;
            }

            // When both keys exist, the custom handler wins over the endpoint. A value of any
            // other type under this key falls through to the endpoint path.
            if (customProperties.containsKey(BASIC_AUTH_CUSTOM_GET_AUTH) && customProperties.get(
                    BASIC_AUTH_CUSTOM_GET_AUTH) instanceof CustomVidbBasicAuthHandler) {
                final CustomVidbBasicAuthHandler authHandler =
                        (CustomVidbBasicAuthHandler) customProperties.get(BASIC_AUTH_CUSTOM_GET_AUTH);
                return authHandler.getAuthToken(context, tenantId, basicCredentials);
            }

            // Reached when only the custom key exists but its value is not a handler.
            if (!customProperties.containsKey(ACS_ENDPOINT_PROPERTY_KEY)) {
                return null;
            }
            // For endpoint value E and tenant "a b", this builds E + "/acs/t/a%20b/token". A null
            // tenantId becomes the literal segment "null".
            final String tokenUriString =
                    String.format("%s/acs/t/%s/token", customProperties.get(ACS_ENDPOINT_PROPERTY_KEY),
                            UrlEscapers.urlPathSegmentEscaper().escape(String.valueOf(tenantId)));
            final URI tokenUri = new URI(tokenUriString);
            log.info("Retrieving token for tenant: {} clientId: {}", tenantId, basicCredentials.getUserName());
            final OAuthTokenProvider oAuthTokenProvider =
                    new OAuthTokenProvider(tokenUri, httpClient, basicCredentials, tenantId);
            final CompletableFuture<GatewayToken> gatewayTokenCompletableFuture =
                    oAuthTokenProvider.getGatewayToken();
            // Blocks the calling thread until the token future completes. A failed future surfaces
            // as ExecutionException below.
            final GatewayToken gatewayToken = gatewayTokenCompletableFuture.get();
            if (gatewayToken == null) {
                return null;
            }
            return gatewayToken.getToken();
        } catch (URISyntaxException | InterruptedException | ExecutionException e) {
            // Restores the interrupt flag, so callers further up still see the interruption after
            // null is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("Error retrieving token via basic auth for tenant: {}", tenantId, e);
            return null;
        }
    }

}
