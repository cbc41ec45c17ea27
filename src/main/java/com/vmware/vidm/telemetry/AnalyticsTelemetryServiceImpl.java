/*
 * Sends telemetry to an analytics host and asks that host whether the user consents to collection,
 * both through one HttpClient taken from the provider at construction. send posts JSON to host
 * plus ingestApi, tagged with the collector and instance ids, and returns without waiting;
 * checkUserConsent sends a GET to host plus userConsentApi and blocks for the answer. Each request
 * reads the fields anew, so a setter redirects later calls.
 */
package com.vmware.vidm.telemetry;

import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import io.netty.handler.codec.http.HttpResponseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsTelemetryServiceImpl implements TelemetryService {

  private static final Logger log = LoggerFactory.getLogger(AnalyticsTelemetryServiceImpl.class);

  private String host;
  private String ingestApi;
  private String collectorId;
  private String instanceId;
  private String userConsentApi;

  /**
   * Query parameter names under which collectorId and instanceId travel on every ingest request.
   */
  private static final String COLLECTOR_QUERY_PARAM = "_c";
  private static final String INSTANCE_QUERY_PARAM = "_i";

  private final HttpClient httpClient;

  public AnalyticsTelemetryServiceImpl(String host, String ingestApi, String userConsentApi, String collectorId,
                                       String instanceId, HttpClientProvider httpClientProvider) {
    this.host = host;
    this.ingestApi = ingestApi;
    this.userConsentApi = userConsentApi;
    this.collectorId = collectorId;
    this.instanceId = instanceId;

    this.httpClient = httpClientProvider.provide();
  }

  @Override
  public <T extends BaseTelemetryData> void send(T data) {
    // The post is never joined, so send returns before the reply; failures surface only in the
    // log, not to the caller.
    httpClient.target(host)
        .path(ingestApi)
        .queryParam(COLLECTOR_QUERY_PARAM, collectorId)
        .queryParam(INSTANCE_QUERY_PARAM, instanceId)
        .request()
        .withContentType("application/json")
        .withBody(data)
        .post()
        .handle((result, exception) -> {
          if (exception != null) {
            log.error("Error while sending telemetry.", exception);
            return result;
          }
          // The ingest endpoint is expected to answer 201 Created; any other status, such as 200,
          // is logged as a warning but not treated as an error.
          if (HttpResponseStatus.CREATED.code() != result.getStatus())
            log.warn("Unexpected status code from the response when sending telemetry : {}", result.getStatus());
          return result;
        });
  }

  @Override
  public boolean checkUserConsent() {
    // join makes this call block until the consent reply arrives; a transport error yields false
    // instead of an exception.
    return httpClient.target(host)
        .path(userConsentApi)
        .request()
        .get()
        .handle((response, throwable) -> {
          if (throwable != null) {
            log.error("Error while getting user consent status", throwable);
            return false;
          } else {
            try {
              // A body that fails to parse, or whose value object is missing, throws here and is
              // reported as no consent.
              return response.deserialize(CeipResponse.class).getValue().isEnabled();
            } catch (Exception e) {
              log.error("Unable to parse user consent response", e);
              return false;
            }
          }
        })
        .join();
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getIngestApi() {
    return ingestApi;
  }

  public void setIngestApi(String ingestApi) {
    this.ingestApi = ingestApi;
  }

  public String getCollectorId() {
    return collectorId;
  }

  public void setCollectorId(String collectorId) {
    this.collectorId = collectorId;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getUserConsentApi() {
    return userConsentApi;
  }

  public void setUserConsentApi(String userConsentApi) {
    this.userConsentApi = userConsentApi;
  }
}
