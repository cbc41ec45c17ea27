/*
 * Checks that a SCIM target can be reached with a given authorization token by sending one GET to
 * its /Users endpoint. testConnection builds a fresh HTTP client from the adapter config and sends
 * a filter on a random user name. It logs success, hands failures to the connection utility's
 * handler, and closes the client however the request ends.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.provisioning.connection.ConnectionTester;
import com.vmware.vidm.usergroup.provisioning.connection.ProvisioningConnectionUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScimConnectionTester implements ConnectionTester {

    public static final String SCIM_USERS_PATH = "/Users";
    public static final String MEDIA_TYPE_SCIM = "application/scim+json";
    private static final Logger log = LoggerFactory.getLogger(ScimConnectionTester.class);

    private final HttpClientProvider httpClientProvider;

    @Autowired
    public ScimConnectionTester(final HttpClientProvider httpClientProvider) {
        this.httpClientProvider = httpClientProvider;
    }

    @Override
    public CompletableFuture<Void> testConnection(final ProvisioningConfig provisioningConfig,
                                                  final String authorizationToken) {
        // Only an enabled config that has connection details is tested. Otherwise the method
        // throws directly instead of returning a failed future, so callers meet failures in two
        // forms: a thrown exception or a failed future.
        if (!provisioningConfig.isDisabled() && provisioningConfig.getConnectionDetails() != null) {
            // A new client is made for each test and closed in whenComplete below, which runs on
            // both success and failure.
            HttpClient httpClient = httpClientProvider.provide(ProvisioningConnectionUtil.buildClientConfig(provisioningConfig.getAdapterConfig()));
            String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
            log.info("Testing connection for Uri: {}", baseUri);
            // filter on a random user name, so the request is not expected to match any user
            return scimGetUsersRequest(httpClient,
                authorizationToken,
                baseUri,
                "userName eq \"" + UUID.randomUUID() + "\"")
                    .thenAccept(response -> log.debug("Connection test successful."))
                    .exceptionally(throwable -> ProvisioningConnectionUtil.handleConnectionFailure(provisioningConfig.getName(),
                            throwable))
                    .whenComplete((r, ex) -> httpClient.close());
        }
        log.warn("Configuration is not complete. disabled: {}", provisioningConfig.isDisabled());
        throw ProvisioningConfigInvalidException.missingConnectionDetails();
    }

    /**
     * The token is sent as the Authorization header and filterQuery as the filter query parameter.
     * The raw response future is returned, and testConnection only logs when it completes and
     * never reads the body.
     */
    private CompletableFuture<Response> scimGetUsersRequest(final HttpClient httpClient,
                                                            final String authorizationToken,
                                                            final String baseUri,
                                                            final String filterQuery) {
        return httpClient.target(baseUri)
            .path(SCIM_USERS_PATH)
            .queryParam("filter", filterQuery)
            .request()
            .withAuthorization(authorizationToken)
            .withAccept(MEDIA_TYPE_SCIM)
            .get();
    }
}
