/*
 * Supplies the latency monkey configuration by reloading the global config item
 * "acs.latency.monkey.config" under "acs" every two minutes. loadConfiguration starts an
 * asynchronous fetch, turns a failed fetch into an item with a null value, and then parses the
 * value on the business operations executor. The parsed result goes into a volatile field that
 * getConfiguration reads. Blank or unparseable JSON yields a disabled configuration.
 */
package com.vmware.vidm.accesscontrol.resiliency;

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
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Active only under the simian profile.
 */
@Profile("simian")
@Component
public class LatencyConfigProviderImpl implements LatencyMonkeyConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(LatencyConfigProviderImpl.class);

    public static final String ACS = "acs";
    public static final String LATENCY_MONKEY_CONFIG_ITEM_NAME = "acs.latency.monkey.config";
    /**
     * One shared disabled instance, returned by fromJson for every blank or unparseable value.
     */
    private static final LatencyMonkeyConfig NO_CONFIG = new LatencyMonkeyConfig().withEnabled(false);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * 2 * 60 * 1000 = 120000, the fixed rate in milliseconds.
     */
    private static final int CONFIG_LOAD_PERIOD = 2 * 60 * 1000; // 2 minutes

    /**
     * Runs the parse and the field write, so that work happens on this executor rather than on the
     * thread that completes the fetch.
     */
    @Autowired
    @Qualifier("businessOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Spring resolves this dependency on first use in loadConfiguration rather than when this
     * component is built.
     */
    @Lazy
    @Autowired
    private ConfigOperations configOperations;

    /**
     * Stays null until the first scheduled load finishes, so getConfiguration can return null.
     */
    private volatile LatencyMonkeyConfig latencyMonkeyConfig;


    @Override
    public @Nullable LatencyMonkeyConfig getConfiguration() {
        // Returns whatever the latest completed load wrote; the volatile field makes a write from
        // an executor thread visible here.
        return latencyMonkeyConfig;
    }

    /**
     * The method returns as soon as the asynchronous chain is set up, so the scheduler thread does
     * not wait for the fetch or the parse.
     */
    @Scheduled(fixedRate = CONFIG_LOAD_PERIOD)
    public void loadConfiguration() {
        log.info("...loading latency monkey configuration ....");

        // A failed lookup becomes an item with a null value. The next stage still runs and sets
        // the config to NO_CONFIG instead of keeping the previous value.
        configOperations.getGlobalConfigItem(ACS, LATENCY_MONKEY_CONFIG_ITEM_NAME)
                .exceptionally( e -> {
                    Throwable cause = ExceptionUtils.cleanseTop(e);
                    log.info("Failed to load Latency Monkey Config from configuration service, use default no config setting", cause);
                    return new GlobalConfigItemMedia().withValue(null); // return empty config item
                }).thenAcceptAsync( configItem -> {
                    log.debug("configItem object : {}", configItem == null ? "null" : "not null");
                    // Each completed load replaces the previous value, even with NO_CONFIG.
                    latencyMonkeyConfig = fromJson(configItem.getValue());
                    log.info("Loaded: latencyMonkeyConfig: {} ", latencyMonkeyConfig);
                }, executor);

    }

    /**
     * Null, blank and unparseable input all yield NO_CONFIG, which is disabled, rather than an
     * exception.
     */
    private static LatencyMonkeyConfig fromJson(final @Nullable String json) {
        if (StringUtils.isBlank(json)) {
            log.debug("Empty config json");
            return NO_CONFIG;
        }
        try {
            log.debug("Loaded config json: {}", json);
            // A parse failure is caught as an IOException below.
            return objectMapper.readValue(json, LatencyMonkeyConfig.class);
        } catch (IOException e) {
            log.error("Failed to de-serialize Json into LatencyMonkeyConfig: {}", json, e);
            return NO_CONFIG;
        }
    }
}
