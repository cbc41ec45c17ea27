package com.vmware.vidm.common.auth;

import com.vmware.vidm.common.auth.model.HealthStatus;
import com.vmware.vidm.common.auth.model.LoginRequest;
import com.vmware.vidm.common.auth.model.LoginResponse;
import com.vmware.vidm.common.auth.model.UIElementMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every call that may reach an external system returns a CompletableFuture, so failures arrive as
 * exceptional completion rather than as thrown exceptions. The getters for sensitive attributes,
 * UI metadata and login attributes are synchronous.
 */
public interface AuthAdapter {
    /**
     * Query param names reserved for the auth broker. A relay state url query param takes the form:
     *
     * iss={uri}&aud={uri}&client_id={uuid}&response_type=relay_state_token&exp_in={num}
     *
     * It carries the following additional named query params other than standard OAuth params:
     *  -horizonRelayState
     */
    Set<String> RESERVED_QUERY_PARAM_NAMESPACES_FOR_AUTH_BROKER = Stream.of(
            "horizonRelayState"
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Validate the configuration as in adapterConfig.
     * @param tenantId
     * @param adapterConfig
     */
    CompletableFuture<Void> validateConfiguration(String tenantId, Map<String, String> adapterConfig);

    /**
     * Validates one named attribute of adapterConfig for the given adapterType, asynchronously.
     * The result is UIElementMetadata rather than Void, unlike validateConfiguration.
     */
    CompletableFuture<UIElementMetadata> validateConfigurationAttribute(String tenantId, Map<String, String> adapterConfig,
                                                                        String adapterType, String name);

    /**
     * Retrieve the set of sensitive attribute names for this adapter.
     */
    Set<String> getSensitiveAttributes();


    /**
     * Call returns the adapter configuration elements.
     *
     * @param adapterConfig current adapter configuration values
     */
    List<UIElementMetadata> getConfigurationUIMetadatas(Map<String, String> adapterConfig);


    /**
     * Call returns Image image file referenced by Identity Auth Broker Adapter UIElementMetada image file name
     *
     * @param imageFile image file name
     */
    CompletableFuture<Optional<byte[]>> getImage(Optional<String> imageFile);

    /**
     * Takes an organization where the other calls take a tenantId. Health is reported
     * asynchronously for the given adapterConfig.
     */
    CompletableFuture<HealthStatus> checkHealth(String organization, Map<String, String> adapterConfig);

    /**
     * Authenticates user with login request credentials against external provider.
     *
     * @param tenantId This is the unique tenant ID
     * @param authRequest This has all parameters required for the Authentication API call.
     * @return LoginResponse
     */
    CompletableFuture<LoginResponse> login(String tenantId, LoginRequest authRequest);

    /**
     * Returns the login attributes as UIElement metadatas.
     *
     * @return List<UIElementMetadata>
     */
    List<UIElementMetadata> getLoginAttributes();
}
