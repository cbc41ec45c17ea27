/*
 * Fetches a named system-wide configuration value over HTTP and turns it into a Java object.
 * getGlobalConfigAsync fills the config name into the path template and sends a GET with the
 * system-config-parameter media type and the stored auth provider. It then hands the response to
 * extractConfigValue. That method returns null on 404, or when the inner "values" list is missing,
 * does not hold exactly one entry, or holds a null entry. Otherwise it parses the single string
 * entry as JSON into the requested class. Failures while reading the response complete the future
 * exceptionally with IllegalArgumentException.
 */
package com.vmware.vidm.common.gateway.mesh.operations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides method to access for system level global configuration.
 */
@Deprecated
@Gateway(service = "globalConfig", version = Version.V1_0)
public class GlobalConfigStopGapOperations {

    private static final Logger                     log                                 = LoggerFactory.getLogger(GlobalConfigStopGapOperations.class);

    //Configuration name
    private static final String CONFIG_NAME                                       = "configName";

    private static final String GLOBAL_CONFIG_API_PATH                            = "/SAAS/jersey/manager/api/system/config/{configName}";

    private static final String SYSTEM_CONFIG_PARAMETER_MEIDA_TYPE                =
            "application/vnd.vmware.horizon.manager.systemconfigparameter+json";

    private static final String FIELD_NAME_VALUES                                 ="values";

    private final URI uri;
    private final AuthProvider authProvider;
    private final HttpClient client;

    public GlobalConfigStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                                         @Nullable final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * Get the global configuration of a given name as a string.
     */
    public CompletableFuture<String> getGlobalConfigAsync(final String configName) {
        // Passes String.class, so the stored entry still goes through JSON decoding rather than
        // being returned as raw text.
        return getGlobalConfigAsync(configName, String.class);
    }

    /**
     * Get the global configuration (json) of a given name and deserialize to the specific configuration class.
     *
     * Pre-condition: config value could be nullable but only have one value and the other values are null.
     *
     * @param configName global config name
     * @param configClass class to deserialize the config value to
     */
    public <T> CompletableFuture<T> getGlobalConfigAsync(final String configName, final Class<T> configClass) {
        // The config name is substituted into the path template, so the request targets one
        // parameter per call. The response is converted on completion of the HTTP future, so any
        // exception from extractConfigValue completes the returned future exceptionally.
        return client.target(uri)
                     .path(GLOBAL_CONFIG_API_PATH)
                     .resolveTemplate(CONFIG_NAME, configName)
                     .request()
                     .withAuthProvider(authProvider)
                     .withHttpMethod(HttpMethod.GET)
                     .withAccept(SYSTEM_CONFIG_PARAMETER_MEIDA_TYPE)
                     .execute()
                     .thenApply(resp -> extractConfigValue(resp, configClass));
    }

    /**
     * Extract the global configuration value from the responded configuration.
     */
    @VisibleForTesting
    public <T> T extractConfigValue(Response response, Class<T> configClass) {
        // A missing config yields a future completed with null rather than a failure. Any other
        // status, including other errors, falls through to deserialization.
        if (response.getStatus() == jakarta.ws.rs.core.Response.Status.NOT_FOUND.getStatusCode()) {
            log.warn("Configuration is not found. ");
            return null;
        }
        try {
            final GlobalConfigParameter parameter = response
                    .deseralize(GlobalConfigParameter.class);
            // The wire shape is nested: the top-level "values" object is itself a map whose
            // "values" key holds the list of strings. A body of another shape raises a
            // ClassCastException here, which the catch below turns into IllegalArgumentException.
            final List<String> values = ((Map<String, List<String>>)parameter.getValues()).get(FIELD_NAME_VALUES);
            // For example, an empty list or ["a","b"] both give null. Only a single-entry list
            // like ["{...}"] proceeds to decoding.
            if(values == null || values.size() != 1) {
                return null;
            }
            String configObject = values.get(0);
            if (configObject == null) {
                return null;
            }

            return Json.decodeValue(configObject, configClass);
        } catch (final Exception e) {
            // All failures while reading the response are translated to IllegalArgumentException
            log.warn("Error when deserialize configure value " + response.getBody(), e);
            // The cause is logged together with the response body but not attached to the thrown
            // exception.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Unknown response fields are ignored, so only "values" is bound and extra fields from the
     * server do not fail deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class GlobalConfigParameter implements Serializable {

        /**
         * Kept as Object so that any JSON shape binds here. The expected map structure is imposed
         * later by a cast in extractConfigValue.
         */
        private Object values;

        public Object getValues() {
            return values;
        }

        public void setValues(@Nonnull Object values) {
            this.values = values;
        }

        @Override
        public String toString() {
            return new StringBuilder().append(this.getClass().getSimpleName()).append(": \n ")
                                      .append("values: ").append(values != null ? values.toString() : "")
                                      .toString();
        }

    }
}
