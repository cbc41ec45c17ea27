/*
 * Reads, writes and deletes global config items owned by the "acs" service through
 * ConfigOperations, and maps each remote outcome onto a CompletableFuture. Every call chains
 * handleAsync on the businessOperationsExecutor, so the continuation runs there whether the remote
 * call succeeded or failed. A failure is logged with its cleansed cause and replaced by a
 * ConfigException, so callers see a read, update or delete failure instead of the transport error.
 * Saving also asks GlobalConfigProvider to refresh the named attribute, which keeps its in-memory
 * copy in step with the remote store.
 */
package com.vmware.vidm.accesscontrol.config;

import com.vmware.vidm.accesscontrol.exceptions.ConfigException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This is Global "ACS Owned" Config Value Operations CDS Service.
 */
@Service
public class ACSOwnedGlobalConfigService {
    private static final Logger log = LoggerFactory.getLogger(ACSOwnedGlobalConfigService.class);

    /**
     * Service name sent with every request and stamped on saved items. Every operation in this
     * class acts only on this service's namespace.
     */
    public static final String SERVICE_ACS = "acs";
    
    private ConfigOperations configOperations;
    private ContextPassingExecutor executor;
    private GlobalConfigProvider globalConfigProvider;

    /**
     * Collaborators are injected through the constructor. The qualifier selects which
     * ContextPassingExecutor runs every handleAsync continuation in this class.
     */
    public ACSOwnedGlobalConfigService(final ConfigOperations configOperations,
                                       @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
                                       final GlobalConfigProvider globalConfigProvider) {
        this.configOperations = configOperations;
        this.executor = executor;
        this.globalConfigProvider = globalConfigProvider;
    }

    /**
     * Retrieve the global config value for the attribute name from CDS
     * @param attributeName  the attribute name
     * @return configValue
     *
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<String> getACSConfigValue(final String attributeName) {
        return configOperations.getGlobalConfigItem(SERVICE_ACS,
                attributeName).handleAsync((result, ex) -> {
                    // handleAsync receives both outcomes. A non-null ex means the read failed; the
                    // original exception is logged but not passed on, because readFailed()
                    // replaces it.
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to read ACS Global Config value {} from CDS", attributeName, cause);
                        throw ConfigException.readFailed();
                    } else {
                        // A null result means no item came back, and the future then completes
                        // with null instead of failing.
                        return (result != null) ? result.getValue() : null;
                    }
        }, executor);
    }

    /**
     * Save ACS Global Config value for the attribute on CDS and refresh the in-memory cache
     *
     * @param attributeName, attributeValue
     * @return configValue
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<String> saveACSGlobalConfig(final String attributeName, final String attributeValue){
        // The media carries the service name as well as the path argument, so both identify the
        // "acs" namespace.
        GlobalConfigItemMedia globalConfigItemMedia = new GlobalConfigItemMedia().withService(SERVICE_ACS)
            .withName(attributeName).withValue(attributeValue);
        return configOperations.saveGlobalConfigItem(SERVICE_ACS, globalConfigItemMedia)
                .handleAsync((result, ex) -> {
                    //refresh the attributeName cache value from CDS
                    globalConfigProvider.refresh(attributeName);
                    // The refresh above runs before this check, so the provider reloads the
                    // attribute even when the save failed or returned nothing.
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to update ACS Global Value {} on CDS", attributeName, cause);
                        throw ConfigException.updateFailed();
                    } else if (result == null) {
                        log.error("Failed to update ACS Global Value {} on CDS", attributeName);
                        throw ConfigException.updateFailed();
                    } else {
                        return result.getValue();
                    }
                }, executor);
    }

    /**
     * Deletes an ACS Global Config
     *
     * @param attributeName
     * @return CompletableFuture<Void>
     *
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<Void> deleteACSGlobalConfig(final String attributeName){
        return configOperations.deleteGlobalConfigItem(SERVICE_ACS,
                attributeName).handleAsync((result, ex) -> {
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to delete ACS Global Value {} on CDS", attributeName, cause);
                        throw ConfigException.deleteFailed();
                    } else {
                        // The Void future completes with null on success.
                        return null;
                    }
                }, executor);
    }
}
