/*
 * Sends GET requests for revocation status and tenant public keys to the single token endpoint set
 * up by the base class. The requests go over one Apache HttpClient, either built from a
 * PooledHttpClientConfig or supplied directly. Both calls turn failures into a null result instead
 * of throwing. Both also consume the response entity in a finally block, so the pooled connection
 * is released for the next call. The client field is set once in a constructor and shared by all
 * calls.
 */
package com.vmware.vidm.common.auth.token.httpclient;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.auth.token.AuthToken;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class AuthTokenPooledHttpClient extends AbstractAuthTokenHttpClient {
    /**
     * Prefix of the Authorization header value that carries the raw token in revocation checks.
     */
    static final String HZN_PREFIX = "HZN ";
    private static final Logger logger = LoggerFactory.getLogger(AuthTokenPooledHttpClient.class);

    private static final NameValuePair publicKeyQueryParam = new BasicNameValuePair("attribute", "publicKey");
    private static final NameValuePair revocationQueryParam = new BasicNameValuePair("attribute", "isRevoked");

    private HttpClient httpClient;

    public AuthTokenPooledHttpClient(URL authTokenProviderUrl) {
        this(authTokenProviderUrl, PooledHttpClientConfig.aConfig());
    }

    public AuthTokenPooledHttpClient(URL authTokenProviderUrl, PooledHttpClientConfig pooledHttpClientConfig) {
        super(authTokenProviderUrl);

        httpClient = createHttpClient(pooledHttpClientConfig);
    }

    @VisibleForTesting
    AuthTokenPooledHttpClient(URL authTokenProviderUrl, HttpClient httpClient) {
        super(authTokenProviderUrl);
        this.httpClient = httpClient;
    }

    private HttpClient createHttpClient(PooledHttpClientConfig pooledHttpClientConfig) {
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", new PlainConnectionSocketFactory()).register("https", SSLConnectionSocketFactory.getSystemSocketFactory()).build();

        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        // Total and per-route limits get the same value; since every request targets one host,
        // this lets that single route use the whole pool.
        poolingHttpClientConnectionManager.setMaxTotal(pooledHttpClientConfig.getMaxHttpConnections());
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(pooledHttpClientConfig.getMaxHttpConnections());

        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(pooledHttpClientConfig.getResponseTimeout())
                .setConnectTimeout(pooledHttpClientConfig.getConnectionTimeout()).build();

        // Redirects are not followed, so a 3xx answer reaches the callers as a non-200 status. The
        // retry handler retries an I/O failure up to 3 times, but not once the request has been
        // fully sent.
        return HttpClientBuilder.create().useSystemProperties().disableRedirectHandling().disableCookieManagement().setDefaultRequestConfig(requestConfig)
                .setConnectionManager(poolingHttpClientConnectionManager).setRetryHandler(new DefaultHttpRequestRetryHandler(3, false)).build();
    }

    @Override
    public Boolean isRevoked(AuthToken authToken) {
        HttpResponse response = null;
        // Tri-state result: TRUE or FALSE from the body of a 200 answer, and null for any other
        // status, a blank body or an IOException.
        Boolean revoked = null;
        try {
            HttpUriRequest httpRequest = createRequestForRevocationCheck(authTokenProviderUrl.toString(), authToken.getToken());
            response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                String responseBody = EntityUtils.toString(response.getEntity(), UTF8_CHARSET);
                if (StringUtils.isBlank(responseBody)) {
                    logger.info("AuthToken revocation check response was blank, the service didn't recognize the AuthToken.");
                } else {
                    // parseBoolean is case-insensitive and maps any other text to false: "TRUE"
                    // gives true, and "yes" gives false.
                    revoked = Boolean.parseBoolean(responseBody);
                }
            }
        } catch (IOException e) {
            logger.error("Not able to check suite token revocation with the url :  " + authTokenProviderUrl , e);
        } finally {
            if (response != null && response.getEntity() != null) {
                // Draining the entity returns the connection to the pool; skipping it would keep
                // the connection leased until the pool runs out.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }

        return revoked;
    }

    @Override
    @Nullable public String getPublicKeyAttributeFromServer(String tenant) throws IOException {
        HttpUriRequest httpRequest = createRequestForGetPublicKey(authTokenProviderUrl.toString(), tenant);
        HttpResponse response = null;
        String publicKeyString = null;
        // Every exception from the call is logged and turns into a null result, as does a non-200
        // status, so a failed request yields null rather than an exception.
        try {
            response = httpClient.execute(httpRequest);
            
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                publicKeyString = EntityUtils.toString(response.getEntity(), UTF8_CHARSET);
            } else {
                logger.error("Received bad response code getting public key for tenant: " + responseCode);
            }

        } catch (Exception ex) {
            logger.error("Failed to call auth server to get tenant public key for tenant: " + tenant, ex);
        } finally {
            if (response != null && response.getEntity() != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }

        return publicKeyString;
    }

    private HttpUriRequest createRequestForGetPublicKey(String url, String tenant) {
        RequestBuilder requestBuilder = RequestBuilder.get(url).addHeader("Accept", "application/json");

        // Adds attribute=publicKey only when the configured URL does not already carry that exact
        // name and value, so the parameter is not sent twice.
        if (!URLEncodedUtils.parse(requestBuilder.getUri(), UTF8_ENCODING).contains(publicKeyQueryParam)) {
            requestBuilder.addParameter(publicKeyQueryParam);
        }

        requestBuilder.addParameter("tenant", tenant);

        return requestBuilder.build();
    }

    private HttpUriRequest createRequestForRevocationCheck(String url, String token) {
        // Unlike the public-key request, the attribute parameter is added without a duplicate
        // check, and the token goes in the Authorization header as "HZN <token>".
        return RequestBuilder.get(url).addParameter(revocationQueryParam).addHeader("Authorization", HZN_PREFIX + token).build();
    }

}
