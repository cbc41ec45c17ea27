/*
 * Looks up the root tenant id with a plain-HTTP GET to a service on the local loopback address and
 * keeps the first successful answer. Callers get a Supplier whose lambda returns the cached id if
 * one is set. Otherwise it calls the synchronized fetch, which either stores and returns the id or
 * throws RootTenantIdNotAvailableException. Failed lookups are not cached, so the next call to the
 * supplier tries the request again.
 */
package com.vmware.vidm.common.interservice;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.idm.common.constants.Const;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.interservice.exception.RootTenantIdNotAvailableException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootTenantSupplier {

    private static final Logger log = LoggerFactory.getLogger(RootTenantSupplier.class);
    /**
     * Loopback address over plain http, which matches the ssl-off client built in the constructor.
     */
    @VisibleForTesting
    static final String ROOT_TENANT_ENDPOINT =
        "http://127.0.0.1:" + Const.HTTP_PORT +
        "/SAAS/jersey/manager/api/tenants/firstTenantId";
    private final static int REQUEST_TIMEOUT_SECONDS = 10;
    private final HttpClient httpClient;

    /**
     * Null until a fetch succeeds; once set, it is never cleared.
     */
    private String rootTenantIdCached = null;

    public RootTenantSupplier(final HttpClientProvider httpClientProvider) {
        // One pooled connection over plain http, with the idle timeout equal to the 10-second
        // request timeout.
        this.httpClient = httpClientProvider.provide(
                ClientConfig.newConfig()
                        .setSsl(false)
                        .withMaxPoolSize(1)
                        .withIdleTimeoutSeconds(REQUEST_TIMEOUT_SECONDS)
        );
    }

    public Supplier<String> getRootTenantIdSupplier() {
        // The cache check runs outside the lock, so callers that find the id already cached never
        // contend on the synchronized fetch.
        return () -> {
            if (rootTenantIdCached != null) {
                return rootTenantIdCached;
            }
            return getRootTenantIdFromTenantService();
        };
    }

    /**
     * Synchronized so only one request is in flight at a time; each call here issues a request and
     * overwrites the cache on success.
     */
    private synchronized String getRootTenantIdFromTenantService() {
        try {
            // Blocks the calling thread on the future for at most 10 seconds; longer waits surface
            // as TimeoutException.
            final Response response = this.httpClient.aRequest(new URI(ROOT_TENANT_ENDPOINT))
                    .withAccept("application/json")
                    .get()
                    .get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // Any status other than 200 is only logged and then falls through to the exception at
            // the end.
            if (response.getStatus() != 200) {
                log.warn("Failure response received: {} with message: {}", response.getStatus(),
                        response.getStatusMessage());
            } else {
                // The body is read as a map and its first value in iteration order is taken; an
                // empty map gives an empty Optional and also ends in the exception.
                final Optional<String> rootTenantId = ((HashMap<String, String>) response.deseralize(HashMap.class))
                        .values().stream().findFirst();
                if (rootTenantId.isPresent()) {
                    rootTenantIdCached = rootTenantId.get();
                    log.info("Obtained root tenantId from Shared service config: {}. Caching", rootTenantIdCached);
                    return rootTenantIdCached;
                }
            }
        } catch (URISyntaxException | InterruptedException | TimeoutException e) {
            log.warn("Root tenant id could not be obtained {}", e.getMessage());
        } catch (ExecutionException e) {
            // The cause is logged because ExecutionException only wraps the failure that happened
            // inside the future.
            log.warn("Root tenant id could not be obtained {}", e.getCause());
        }
        // Every path that does not return a cached id ends here, including non-200 replies, empty
        // bodies and all caught exceptions.
        throw new RootTenantIdNotAvailableException();
    }

}
