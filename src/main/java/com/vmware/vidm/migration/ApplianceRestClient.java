package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.ReadOnlyInfoMedia;
import com.vmware.vidm.accesscontrol.ReadOnlyReasonTO;
import com.vmware.vidm.accesscontrol.ReadOnlyStatusTO;
import com.vmware.vidm.migration.constants.MigrationConstants;
import com.vmware.vidm.migration.datastore.model.SftpDetails;
import com.vmware.vidm.migration.exception.ErrorConstants;
import com.vmware.vidm.migration.exception.RestClientException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking REST client for the appliance (the on-premises server) taking part in a migration. It
 * calls the appliance's own token, health, read-only, OAuth 2.0 client, identity provider and
 * migration APIs in its CUSTOMER tenant, with a client-credentials token of the given client. The
 * token is cached until it expires or invalidateCachedToken is called. Every failure surfaces as a
 * RestClientException.
 */
public class ApplianceRestClient {

    private static final Logger log = LoggerFactory.getLogger(ApplianceRestClient.class);

    static final String TOKEN_PATH = "/acs/token";
    static final String HEALTH_PATH = "/acs/health";
    static final String READ_ONLY_PATH = "/acs/read-only";
    static final String OAUTH_CLIENT_PATH = "/acs/broker/oauth2-clients/";
    static final String IDENTITY_PROVIDERS_PATH = "/federation/identityproviders";
    static final String MIGRATION_PATH = Paths.BASE_PATH;

    static final String TENANT_HEADER = "x-tenant-id";
    static final String BEARER = "Bearer ";
    static final String JSON_MEDIA_TYPE = "application/json";
    static final String OAUTH_CLIENT_MEDIA_TYPE =
            "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json";
    static final String IDENTITY_PROVIDER_LIST_MEDIA_TYPE = "application/vnd.vmware.vidm.federation.identityprovider.list+json";

    private static final String GRANT_TYPE = "grant_type";
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String EXPIRES_IN = "expires_in";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final String hostUrl;
    private final String clientId;
    private final String secret;
    private final SSLContext sslContext;
    private final RequestConfig requestConfig;

    private String cachedToken;
    private Instant cachedTokenExpiry;

    /**
     * @throws RestClientException when the host URL is blank or the TLS context cannot be set up
     */
    public ApplianceRestClient(final String hostUrl, final String clientId, final String secret) {
        if (StringUtils.isBlank(hostUrl)) {
            throw new RestClientException(ErrorConstants.HOST_URL_EMPTY);
        }
        this.hostUrl = StringUtils.removeEnd(hostUrl.trim(), "/");
        this.clientId = clientId;
        this.secret = secret;
        try {
            // Trust comes from the JVM's trust store (the server start copies TRUSTSTORE_* into it).
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            this.sslContext = context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw RestClientException.sslContextInitializationFailed(e);
        }
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(MigrationConstants.TIMEOUT_IN_MILLIES)
                .setConnectionRequestTimeout(MigrationConstants.TIMEOUT_IN_MILLIES)
                .setSocketTimeout(MigrationConstants.TIMEOUT_IN_MILLIES)
                .build();
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Returns the cached access token, or fetches a new one with this client's credentials when none
     * is cached or the cached one has expired.
     */
    public synchronized String getAccessToken() {
        if (cachedToken != null && (cachedTokenExpiry == null || Instant.now().isBefore(cachedTokenExpiry))) {
            return cachedToken;
        }
        JsonNode tokenResponse = requestToken(clientId, secret);
        String accessToken = tokenResponse == null ? null : tokenResponse.path(MigrationConstants.ACCESS_TOKEN).asText(null);
        if (StringUtils.isBlank(accessToken)) {
            throw RestClientException.apiResponseParsingFailed(TOKEN_PATH,
                    new IllegalStateException("No access token in the token response"));
        }
        cachedToken = accessToken;
        // Without expires_in the token is kept until invalidateCachedToken.
        long expiresIn = tokenResponse.path(EXPIRES_IN).asLong(0);
        cachedTokenExpiry = expiresIn > 0 ? Instant.now().plusSeconds(expiresIn) : null;
        return cachedToken;
    }

    public synchronized void invalidateCachedToken() {
        cachedToken = null;
        cachedTokenExpiry = null;
    }

    /**
     * Requests a token with the target system credentials of the request and returns the whole token
     * response (access_token, scope, expires_in...), or null when the appliance sent no body.
     */
    public JsonNode getToken(final MigrationRequestMedia migrationRequestMedia) {
        MigrationSystemDetailsMedia targetSystem = migrationRequestMedia.getTargetSystem();
        return requestToken(targetSystem.getClientId(), targetSystem.getClientSecret());
    }

    /**
     * True when the appliance's health endpoint answers 200 with "true".
     */
    public boolean checkHealth() {
        HttpGet request = new HttpGet(hostUrl + HEALTH_PATH);
        request.setHeader(HttpHeaders.ACCEPT, ContentType.TEXT_PLAIN.getMimeType());
        try (CloseableHttpClient httpClient = createHttpClient();
             CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            log.info("Health check of appliance returned status {}", statusCode);
            return statusCode == 200 && Boolean.parseBoolean(StringUtils.trim(body));
        } catch (IOException e) {
            throw RestClientException.apiInvocationFailed(HEALTH_PATH, e);
        }
    }

    /**
     * Fetches the OAuth 2.0 client with its rule sets from the appliance's CUSTOMER tenant.
     */
    public JsonNode getOauthClientFromAppliance(final String accessToken, final String oauthClientId) {
        String path = OAUTH_CLIENT_PATH + URLEncoder.encode(oauthClientId, StandardCharsets.UTF_8).replace("+", "%20");
        HttpGet request = new HttpGet(hostUrl + path);
        authorize(request, accessToken, OAUTH_CLIENT_MEDIA_TYPE);
        return execute(request, path);
    }

    /**
     * Switches the appliance's read-only mode ("ON" or "OFF") for the migration and returns the status
     * the appliance reports afterwards.
     */
    public String updateReadOnlyModeForAppliance(final String accessToken, final String status) {
        ReadOnlyInfoMedia readOnlyInfoMedia = new ReadOnlyInfoMedia()
                .withStatus(ReadOnlyStatusTO.valueOf(status))
                .withReason(ReadOnlyReasonTO.MIGRATION);
        HttpPost request = new HttpPost(hostUrl + READ_ONLY_PATH);
        authorize(request, accessToken, JSON_MEDIA_TYPE);
        request.setEntity(toJsonEntity(readOnlyInfoMedia, READ_ONLY_PATH));
        JsonNode response = execute(request, READ_ONLY_PATH);
        return response == null ? null : response.path(MigrationConstants.STATUS).asText(null);
    }

    /**
     * Starts a backup or a restore on the appliance through its db-action API and returns the id of
     * the appliance's run. The SFTP path sent is the given writable base path; a null migration run id
     * lets the appliance pick one.
     */
    public String invokeDbActionApiForAppliance(final SftpDetails sftpDetails, final String accessToken,
                                                final String writableBasePath,
                                                final DBActionRequestMedia.Action action,
                                                final String migrationRunId) {
        String path = MIGRATION_PATH + Paths.DB_ACTION_PATH;
        SftpDetailsMedia sftpDetailsMedia = new SftpDetailsMedia(sftpDetails.getHost(), sftpDetails.getPort(),
                sftpDetails.getUsername(), sftpDetails.getPassword(), writableBasePath, sftpDetails.getFingerprint());
        DBActionRequestMedia dbActionRequestMedia = new DBActionRequestMedia(action, sftpDetailsMedia,
                migrationRunId == null ? null : UUID.fromString(migrationRunId));

        HttpPost request = new HttpPost(hostUrl + path);
        authorize(request, accessToken, JSON_MEDIA_TYPE);
        request.setEntity(toJsonEntity(dbActionRequestMedia, path));
        JsonNode response = execute(request, path);
        return response == null ? null : response.path(MigrationConstants.MIGRATION_RUN_ID).asText(null);
    }

    /**
     * Reads the status of a run on the appliance; with a null id, the appliance's latest run.
     */
    public JsonNode getMigrationStatusForAppliance(final String accessToken, final String migrationRunId) {
        String path = MIGRATION_PATH + Paths.GET_STATUS_PATH;
        try {
            URIBuilder uriBuilder = new URIBuilder(hostUrl + path);
            if (migrationRunId != null) {
                uriBuilder.addParameter(Paths.MIGRATION_RUN_ID, migrationRunId);
            }
            HttpGet request = new HttpGet(uriBuilder.build());
            authorize(request, accessToken, JSON_MEDIA_TYPE);
            return execute(request, path);
        } catch (URISyntaxException e) {
            throw RestClientException.apiRequestParsingFailed(path, e);
        }
    }

    /**
     * Lists the identity providers of the appliance's CUSTOMER tenant ("items" holds them).
     */
    public JsonNode getIdentityProviders(final String accessToken) {
        HttpGet request = new HttpGet(hostUrl + IDENTITY_PROVIDERS_PATH);
        authorize(request, accessToken, IDENTITY_PROVIDER_LIST_MEDIA_TYPE);
        return execute(request, IDENTITY_PROVIDERS_PATH);
    }

    /**
     * Runs the appliance's own migration prechecks, with the given SFTP details when not null, and
     * returns its report ("validations").
     */
    public JsonNode getMigrationPrechecks(final String accessToken, final SftpDetailsMedia sftpDetailsMedia) {
        String path = MIGRATION_PATH + Paths.PRECHECKS_PATH;
        MigrationRequestMedia migrationRequestMedia = new MigrationRequestMedia(null, sftpDetailsMedia);
        HttpPost request = new HttpPost(hostUrl + path);
        authorize(request, accessToken, JSON_MEDIA_TYPE);
        request.setEntity(toJsonEntity(migrationRequestMedia, path));
        return execute(request, path);
    }

    private JsonNode requestToken(final String tokenClientId, final String tokenClientSecret) {
        HttpPost request = new HttpPost(hostUrl + TOKEN_PATH);
        request.setHeader(HttpHeaders.ACCEPT, JSON_MEDIA_TYPE);
        request.setHeader(TENANT_HEADER, MigrationConstants.TENANT_CUSTOMER);
        List<NameValuePair> form = List.of(
                new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDENTIALS),
                new BasicNameValuePair(CLIENT_ID, tokenClientId),
                new BasicNameValuePair(CLIENT_SECRET, tokenClientSecret),
                new BasicNameValuePair(MigrationConstants.SCOPE, MigrationConstants.ADMIN));
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(request, TOKEN_PATH);
    }

    private void authorize(final HttpRequestBase request, final String accessToken, final String accept) {
        request.setHeader(HttpHeaders.AUTHORIZATION, BEARER + accessToken);
        request.setHeader(HttpHeaders.ACCEPT, accept);
        request.setHeader(TENANT_HEADER, MigrationConstants.TENANT_CUSTOMER);
    }

    private StringEntity toJsonEntity(final Object body, final String path) {
        try {
            return new StringEntity(OBJECT_MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON);
        } catch (JsonProcessingException e) {
            throw RestClientException.apiRequestParsingFailed(path, e);
        }
    }

    /**
     * Sends the request and parses a JSON answer. A blank body gives null; a status outside 2xx, an
     * I/O failure and an unreadable body throw RestClientException.
     */
    private JsonNode execute(final HttpRequestBase request, final String path) {
        String body;
        int statusCode;
        try (CloseableHttpClient httpClient = createHttpClient();
             CloseableHttpResponse response = httpClient.execute(request)) {
            statusCode = response.getStatusLine().getStatusCode();
            body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Call to appliance api {} failed", path, e);
            throw RestClientException.apiInvocationFailed(path, e);
        }

        if (statusCode < 200 || statusCode >= 300) {
            log.error("Call to appliance api {} returned status {}", path, statusCode);
            throw RestClientException.apiInvocationFailed(path, statusCode, body);
        }
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readTree(body);
        } catch (JsonProcessingException e) {
            throw RestClientException.apiResponseParsingFailed(path, e);
        }
    }

    private CloseableHttpClient createHttpClient() {
        return HttpClients.custom()
                .useSystemProperties()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext))
                .setDefaultRequestConfig(requestConfig)
                .disableRedirectHandling()
                .disableCookieManagement()
                .build();
    }
}
