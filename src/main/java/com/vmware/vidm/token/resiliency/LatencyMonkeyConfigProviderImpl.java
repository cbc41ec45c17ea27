/*
 * Supplies the token service's Latency Monkey settings, read from the global configuration item
 * "latency.monkey.config" under "token". loadConfiguration starts an asynchronous fetch and
 * returns at once. A failed fetch becomes an item with no value. The parse then runs on the
 * injected executor and is published through a volatile field that getConfiguration reads.
 */
package com.vmware.vidm.token.resiliency;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;

import jakarta.annotation.Nullable;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Holds the Latency Monkey settings for the token service. They are fetched from the configuration
 * service in the background, so nothing is available until a load has finished.
 */
public class LatencyMonkeyConfigProviderImpl implements LatencyMonkeyConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(LatencyMonkeyConfigProviderImpl.class);

    public static final String LATENCY_MONKEY_CONFIG_ITEM_NAME = "latency.monkey.config";

    /**
     * Built once and returned by both fallback paths in fromJson, so a missing item and malformed
     * JSON give the same disabled settings.
     */
    private static final LatencyMonkeyConfig NO_CONFIG = new LatencyMonkeyConfig().withEnabled(false);

    /**
     * A single mapper is reused for every parse; Jackson allows this across threads because it is
     * never reconfigured after construction.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    @Qualifier("businessOperationsExecutorToken")
    private ContextPassingExecutor executor;

    /**
     * Spring injects a lazy proxy here, so the ConfigOperations bean is only resolved when
     * loadConfiguration first calls it.
     */
    @Lazy
    @Autowired
    private ConfigOperations configOperations;

    /**
     * Stays null until the first loadConfiguration completes. After that it is never null, because
     * fromJson always returns a value.
     */
    private volatile LatencyMonkeyConfig latencyMonkeyConfig;

    @Override
    @Nullable
    public LatencyMonkeyConfig getConfiguration() {
        return latencyMonkeyConfig;
    }

    public void loadConfiguration() {
        log.info("...loading configuration ....");
        configOperations.getGlobalConfigItem("token", LATENCY_MONKEY_CONFIG_ITEM_NAME)
                .exceptionally(e -> {
                    final Throwable cause = ExceptionUtils.cleanseTop(e);
                    log.info("Failed to load Latency Monkey Config from configuration service, use default no config setting", cause);
                    // Turning the failure into a null-valued item lets the next stage run anyway,
                    // so fromJson stores NO_CONFIG instead of leaving the field unset.
                    return new GlobalConfigItemMedia().withValue(null);
                })
                .thenAcceptAsync((configItem) -> {
                    log.debug("configItem object : {}", configItem.getValue() == null ? "null" : "not null");
                    // The volatile write makes the new settings visible to threads calling
                    // getConfiguration.
                    latencyMonkeyConfig = fromJson(configItem.getValue());
                    log.info("Loaded: latencyMonkeyConfig: {} ", latencyMonkeyConfig);
                }, executor);
    }

    /**
     * Never returns null. Blank or unparsable JSON both give the shared disabled NO_CONFIG
     * instance.
     */
    private static LatencyMonkeyConfig fromJson(@Nullable final String json) {
        // Covers null, empty and whitespace-only values such as "  ".
        if (StringUtils.isBlank(json)) {
            log.debug("latency monkey config json is blank");
            return NO_CONFIG;
        }

        try {
            log.debug("latency monkey config: {}", json);
            return objectMapper.readValue(json, LatencyMonkeyConfig.class);
        } catch (IOException e) {
            log.error("Failed to de-serialize Json into LatencyMonkeyConfig: {}", json, e);
            return NO_CONFIG;
        }
    }
}
