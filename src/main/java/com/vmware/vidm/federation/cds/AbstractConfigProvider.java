package com.vmware.vidm.federation.cds;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import io.vertx.core.json.Json;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractConfigProvider {

    public static final String VIDM_SERVICE = "vidm";
    protected static final Boolean WITH_DEFAULT_VALUE = true;
    protected static final boolean DO_NOT_REFRESH_ON_EXPIRY = false;
    protected static final int RETRY_ONCE = 1;
    protected static final int NO_RETRY = 0;
    /**
     * Joins service and item name into one cache key, e.g. "vidm##clusterId". Names must not
     * contain it, because the loaders split on it and read parts 0 and 1.
     */
    protected static final String CACHE_KEY_SEPARATOR = "##";
    protected final FederationCdsConfigurationChangeListener changeListener;
    protected final ContextPassingExecutor executor;

    public AbstractConfigProvider(
            FederationCdsConfigurationChangeListener changeListener,
            ContextPassingExecutor executor) {
        this.changeListener = changeListener;
        this.executor = executor;
    }

    /**
     * Generically handle exceptions from getting CDS configuration items.
     * Rethrow any unexpected exception.
     * @param service the service that owns the item that failed to load
     * @param configName the name of the item that failed to load
     * @param ex the cause of the failure
     * @param <T> type of the exceptional result
     * @return the result to return when the failure was expected (item not found)
     */
    @Nullable
    protected <T> T handleConfigException(String service, String configName, Throwable ex) {
        Throwable cleansedException = ExceptionUtils.cleanseTop(ex);
        if (cleansedException instanceof ScNotFoundException) {
            log.info("Service {} config item {} does not exist in CDS", service, configName);
            // Returning null lets loaders treat a missing item as an absent value rather than a
            // failure.
            return null;
        } else {
            if (cleansedException instanceof HttpServerException) {
                if (log.isErrorEnabled()) {
                    log.error("Failed to get service {} Config item {} from CDS: {}", service, configName,
                            ((HttpServerException) cleansedException).getResponse().deserialize(String.class),
                            cleansedException);
                }
            } else {
                log.error("Failed to get service {} Config item {} from CDS: {}", service, configName,
                        cleansedException.getMessage(), cleansedException);
            }
            // Rethrown wrapped so that an exceptionally stage calling this still fails its future.
            throw new CompletionException(cleansedException);
        }
    }

    protected <T> Optional<T> safeDeserialize(String value, Class<T> configValueClass) {
        // Any decoding failure yields an empty Optional; callers never see the exception.
        try {
            return Optional.of(Json.decodeValue(value, configValueClass));
        } catch (Exception ex) {
            log.error("Failed to de-serialize configuration", ex);
            return Optional.empty();
        }
    }

}
