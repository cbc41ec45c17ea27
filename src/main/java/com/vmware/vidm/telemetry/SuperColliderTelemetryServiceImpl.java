/*
 * Posts telemetry payloads as JSON to a SuperCollider ingest endpoint, but only when the CEIP flag
 * given at construction is true. The constructor builds an HTTP client from the provider, and send
 * builds the ingest path from the collector and instance ids. The POST runs asynchronously, and
 * errors or unexpected statuses are only logged.
 */
package com.vmware.vidm.telemetry;

import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of TelemetryService, utilizing SuperCollider.
 */
public class SuperColliderTelemetryServiceImpl implements TelemetryService {
    private static final Logger log = LoggerFactory.getLogger(SuperColliderTelemetryServiceImpl.class);

    private HttpClient httpClient;
    private String host;
    /**
     * Format pattern whose first two %s slots take collectorId then instanceId; for example
     * "/ingest/%s/%s" with "c1" and "i1" gives "/ingest/c1/i1".
     */
    private String ingestApi;
    private String collectorId;
    private String instanceId;
    private boolean ceip;

    public SuperColliderTelemetryServiceImpl(String host,
                                             String ingestApi,
                                             boolean ceip,
                                             String collectorId, String instanceId,
                                             HttpClientProvider httpClientProvider,
                                             Optional<ClientConfig> clientConfig) {
        this.host = host;
        this.ingestApi = ingestApi;
        this.ceip = ceip;
        this.collectorId = collectorId;
        this.instanceId = instanceId;
        // The default config is built only when no ClientConfig is supplied.
        this.httpClient = httpClientProvider.provide(clientConfig.orElseGet(() -> ClientConfig.newConfig()));
    }

    /**
     * Returns without waiting for the POST, so callers never see the outcome. When consent is off,
     * nothing is sent.
     */
    public <T extends BaseTelemetryData> void send(T data) {
        if (checkUserConsent()) {
            httpClient.target(host)
                    .path(String.format(ingestApi, collectorId, instanceId))
                    .request()
                    .withContentType("application/json")
                    .withBody(data)
                    .post()
                    .handle((result, exception) -> {
                        // When the call failed, result is not read, so the status check sits in
                        // the else branch.
                        if (exception != null) {
                            // Exception occurred while sending telemetry data
                            log.error("Error while sending telemetry.", exception);
                        } else if (HttpResponseStatus.CREATED.code() != result.getStatus()) {
                            // Response code from server is not as expected
                            log.warn("Unexpected status code from the response when sending telemetry : {}"
                                    , result.getStatus());
                        }
                        // Any status other than 201 Created gets the warning above.
                        return result;
                    });
        }
    }

    @Override
    public boolean checkUserConsent() {
        // Consent is fixed at construction and cannot change per call.
        return ceip;
    }
}
