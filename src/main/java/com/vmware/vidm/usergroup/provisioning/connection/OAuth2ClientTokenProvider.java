/*
 * Obtains OAuth2 access tokens with the client credentials grant. authenticateAndGetToken posts a
 * form-encoded request to the credentials' token URL. The client id and plain-text secret go in a
 * Basic Authorization header, along with any configured extra form fields, and the JSON reply is
 * bound to AccessToken. Failures are cleansed and mapped by handleFailureToAuthentication. Status
 * 400, 401 and 403 replies become unauthorized errors carrying the OAuth2 error and
 * error_description fields; other statuses and runtime errors become other
 * ClientCredentialAuthFailedException kinds. One HTTP client, built in the constructor, serves
 * every call.
 */
package com.vmware.vidm.usergroup.provisioning.connection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.provisioning.exceptions.ClientCredentialAuthFailedException;

import io.vertx.core.json.Json;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class OAuth2ClientTokenProvider {

  private static final Logger log = LoggerFactory.getLogger(OAuth2ClientTokenProvider.class);

  private static final String AUTH_BASIC = "Basic";
  public static final String GRANT_TYPE = "grant_type";
  public static final String CLIENT_CREDENTIALS = "client_credentials";

  /**
   * Standard OAuth2 error response field names read from a failed token reply.
   */
  private static final String ERROR_CODE_RESPONSE_FIELD = "error";
  private static final String ERROR_DESC_RESPONSE_FIELD = "error_description";

  private final HttpClient httpClient;

  /**
   * Bound from the access_token and expires_in response fields. A missing expires_in leaves
   * expiresInSeconds null. Other fields of the token response (token_type, scope) are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AccessToken {

    private final String token;
    private final Long expiresInSeconds;

    @JsonCreator
    public AccessToken(@JsonProperty("access_token") String token,
        @JsonProperty("expires_in") Long expiresInSeconds) {
      this.token = token;
      this.expiresInSeconds = expiresInSeconds;
    }

    public String getToken() {
      return token;
    }

    public Long getExpiresInSeconds() {
      return expiresInSeconds;
    }
  }

  @Autowired
  public OAuth2ClientTokenProvider(HttpClientProvider httpClientProvider) {
    // One retry is configured here; enableRetry on each request turns it on for token calls.
    httpClient = httpClientProvider.provide(
        ClientConfig.newConfig()
            .withRetryConfig(new ClientConfig.RetryConfig().withMaxRetries(1)));
  }

  public CompletableFuture<AccessToken> authenticateAndGetToken(
      final ProvisioningOAuth2ClientCredentials clientCredentials) {

    // The secret must already be plain text, so callers decrypt first; the failure comes back as a
    // failed future rather than a thrown exception.
    if (StringUtils.isAnyBlank(clientCredentials.getClientId(), clientCredentials.getClientSecretPlainText())) {
      log.error("Cannot have clientId or client secret plain to be blank");
      return CompletableFutures.failed(
          new IllegalArgumentException("Cannot have clientId or client secret plain to be blank"));
    }

    log.info("Authenticating to third party provisioning using tokenUrl: {}", clientCredentials.getTokenServerUrl());
    final Request request = httpClient.target(clientCredentials.getTokenServerUrl()).request();
    // A null map adds no extra form fields.
    if (clientCredentials.getTokenRequestAdditionalParameters() != null) {
      for (final Map.Entry<String, String> entry : clientCredentials.getTokenRequestAdditionalParameters().entrySet()) {
        request.withFormAttribute(entry.getKey(), entry.getValue());
      }
    }
    return request
        .withContentType(MediaType.APPLICATION_FORM_URLENCODED)
        .withHeader(HttpHeaders.AUTHORIZATION,
            getBasicHeader(clientCredentials.getClientId(), clientCredentials.getClientSecretPlainText()))
        .withFormAttribute(GRANT_TYPE, CLIENT_CREDENTIALS)
        .enableRetry()
        .post(AccessToken.class)
        .exceptionally(failure -> handleFailureToAuthentication(ExceptionUtils.cleanseTop(failure)));
  }

  /**
   * Handle failure to authentication. Extracting the error code and error description parameter names from
   * oauth2 server response.
   * @param throwable the throwable.
   * @return any type of object that the client expects.
   * @param <T> The type.
   */
  private <T> T handleFailureToAuthentication(final Throwable throwable) {
    if (throwable instanceof final HttpServerException ex) {
      final Response response = ex.getResponse();
      final int statusCode = response.getStatus();
      // The body is read as a string both for the log and for parsing the OAuth2 error fields.
      final String responseBody = response.deserialize(String.class);

      if (statusCode == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()
          || statusCode == jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()
          || statusCode == jakarta.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()) {
        log.warn("Authentication failed. Status code: {}, Body: {}", statusCode, responseBody);
        final Map<String, Object> errorFields = extractErrorCodeAndDescription(responseBody);
        // Falls back to "unknown" when the error field is absent. The description goes through
        // String.valueOf, so {"error":"invalid_client"} alone gives code invalid_client and
        // description "null".
        final String errorCode = Optional.ofNullable(errorFields.get(ERROR_CODE_RESPONSE_FIELD))
            .map(String::valueOf).orElse("unknown");
        throw ClientCredentialAuthFailedException.forUnauthorized(
            ex,
            statusCode,
            errorCode,
            String.valueOf(errorFields.get(ERROR_DESC_RESPONSE_FIELD))
        );
      } else {
        log.warn("Unexpected response status code: {}, body: {}", statusCode, responseBody);
        throw ClientCredentialAuthFailedException.forUnexpectedStatusCode(ex, statusCode, responseBody);
      }
    } else if (throwable instanceof RuntimeException) {
      log.warn("Unexpected failure during oauth2 authentication", throwable);
      throw ClientCredentialAuthFailedException.forUnexpectedError(throwable);
    } else {
      // Other throwables, such as checked exceptions, are rewrapped in CompletionException so the
      // lambda can still throw them.
      throw new CompletionException(throwable);
    }
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> extractErrorCodeAndDescription(@Nullable final String responseBody) {
    // A null body yields an empty map, which leads to error code "unknown".
    try {
      return Optional.ofNullable(responseBody)
          .map(body -> (Map<String, Object>) Json.decodeValue(body, Map.class))
          .orElse(Collections.emptyMap());
    } catch (final Exception ex) {
      // A body that is not a JSON object, such as plain text, is kept whole as the description.
      return Collections.singletonMap(ERROR_DESC_RESPONSE_FIELD, responseBody);
    }
  }


  /**
   * Joins id and secret with a colon and Base64-encodes the UTF-8 bytes, e.g. id "a" and secret
   * "b" give "Basic YTpi".
   */
  private String getBasicHeader(final String clientId, final String clientSecret) {
    return AUTH_BASIC + " " + new String(
        Base64.getEncoder().encode((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8
    );
  }

}
