/*
 * Checks a local user's username, password and domain against a SAAS authentication endpoint and
 * reduces the answer to a Boolean. The nested request type carries the credentials plus the
 * tenant, which is also sent as the x-tenant-id header. Vendor media types describe the request
 * and response bodies, and the reply is read as a LocalPasswordLoginResponse.
 */
package com.vmware.vidm.federation.gateway;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

/**
 * Talks with "/jersey/manager/api/user/local/authenticate"
 */
@Gateway(service = "SAAS", version = Version.V1_0)
public class LocalUserAuthenticationOperations {

    private static final Logger log = LoggerFactory.getLogger(LocalUserAuthenticationOperations.class);

    @VisibleForTesting
    static final String LOCAL_USER_AUTHENTICATION_PATH = "/jersey/manager/api/user/local/authenticate";

    /**
     * Content type of the credential request body; the endpoint expects this exact vendor type.
     */
    public static final String LOCAL_PASSWORD_REQUEST_MEDIA_TYPE = "application/vnd.vmware.horizon.manager.local.password.auth.request+json";

    /**
     * Accept type asked for, which matches the JSON that LocalPasswordLoginResponse maps.
     */
    public static final String LOCAL_PASSWORD_RESPONSE_MEDIA_TYPE = "application/vnd.vmware.horizon.manager.local.password.auth.response+json";

    private final URI uri;
    private final AuthProvider authProvider;
    private final HttpClient client;

    public LocalUserAuthenticationOperations(@NonNull final URI uri, @NonNull final HttpClient client,
                                             @NonNull final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * Returns true only when the service reports SUCCESS. A failure result completes the future
     * with false rather than failing it, while transport errors still fail the future.
     */
    public CompletableFuture<Boolean> authenticate(final LocalUserAuthenticationRequest localUserAuthenticationRequest) {
        // The tenant header is taken from the request's organizationName, which the request
        // constructor fills from the tenant id. The request object itself is the body.
        return client.target(uri).path(LOCAL_USER_AUTHENTICATION_PATH).request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", localUserAuthenticationRequest.getOrganizationName())
                .withContentType(LOCAL_PASSWORD_REQUEST_MEDIA_TYPE)
                .withAccept(LOCAL_PASSWORD_RESPONSE_MEDIA_TYPE)
                .withBody(localUserAuthenticationRequest)
                .post(LocalPasswordLoginResponse.class)
                .thenApply(response -> {
                    // The guard skips the debug call entirely when debug logging is off.
                    if (log.isDebugEnabled()) {
                        log.debug("Response received from local user authenticate request: {}, {}",
                                response.getAuthResult(), response.getErrorMessage());
                    }

                    // Written as SUCCESS.equals(...), so a null auth result gives false instead of
                    // a NullPointerException. Both FAILURE and a missing result map to false, and
                    // the error message is not passed on.
                    return LocalPasswordLoginResponse.AuthResult.SUCCESS.equals(response.getAuthResult());
                });
    }

    /**
     * Request object to authenticate with username, password and domain.
     */
    public static class LocalUserAuthenticationRequest {
        /**
         * Username, password and domain stay null unless the matching with-method is called.
         */
        private String username;
        private String password;
        private String domain;
        private String organizationName;

        /**
         * The tenant id is stored as organizationName, and authenticate reads it back for the
         * x-tenant-id header.
         */
        public LocalUserAuthenticationRequest(final String tenantId) {
            this.organizationName = tenantId;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getDomain() {
            return domain;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public LocalUserAuthenticationRequest withUsername(final String username) {
            this.username = username;
            return this;
        }

        public LocalUserAuthenticationRequest withPassword(final String password) {
            this.password = password;
            return this;
        }

        public LocalUserAuthenticationRequest withDomain(final String domain) {
            this.domain = domain;
            return this;
        }
    }
}
