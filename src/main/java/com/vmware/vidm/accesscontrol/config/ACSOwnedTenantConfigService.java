package com.vmware.vidm.accesscontrol.config;

import com.vmware.vidm.accesscontrol.exceptions.ConfigException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.TenantConfigItemMedia;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This is Tenant "ACS Owned" Config Value Operations CDS Service.
 */
@Service
public class ACSOwnedTenantConfigService {
    private static final Logger log = LoggerFactory.getLogger(ACSOwnedTenantConfigService.class);

    public static final String SERVICE_ACS = "acs";
    /**
     * Passed as the allow-default flag on every tenant read.
     */
    public static final boolean ALLOW_DEFAULT = true;

    private ConfigOperations configOperations;
    private ContextPassingExecutor executor;

    public ACSOwnedTenantConfigService(final ConfigOperations configOperations,
                                @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor) {
        this.configOperations = configOperations;
        this.executor = executor;
    }

    /**
     * Retrieve ACS Owned Tenant Config Value for the attribute passed in as a parameter
     * @param tenantId for which config needs to be retrieved
     *        attributeName config option for which config values need to be retrieved
     * @return configValue
     *         if any config item is not present in CDS it will return null
     *
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<String> getACSTenantConfigValue(final String tenantId, final String attributeName) {
        // Read failures are logged with tenant and attribute, then replaced by
        // ConfigException.readFailed. A null result yields a null value, matching the documented
        // "not present" case.
        return configOperations.getTenantConfigItem(SERVICE_ACS,
                tenantId, attributeName, ALLOW_DEFAULT)
                .handleAsync((result, ex) -> {
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to read ACS Tenant Config value {} from CDS for tenant {}",
                                attributeName, tenantId, cause);
                        throw ConfigException.readFailed();
                    } else {
                        return result != null ? result.getValue() : null;
                    }
                }, executor);
    }

    /**
     * Save ACS Tenant Config value for the attribute, if the CDS call succeeds
     *
     * @param tenantId, attributeName, attributeValue
     * @return tenantConfigValue
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<String> saveACSTenantConfigValue(final String tenantId, final String attributeName, final String attributeValue){
        // The tenant id goes both into the item and into the save call.
        TenantConfigItemMedia tenantConfigItemMedia =  new TenantConfigItemMedia().withService(SERVICE_ACS)
                .withName(attributeName).withValue(attributeValue).withTenantId(tenantId);
        // Both an exception and a null result become ConfigException.updateFailed. On success the
        // value CDS returned is passed on, not the input.
        return configOperations.saveTenantConfigItem(SERVICE_ACS, tenantId,
                tenantConfigItemMedia).handleAsync((result, ex) -> {
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to update ACS Tenant Value {} on CDS", attributeName, cause);
                        throw ConfigException.updateFailed();
                    } else if (result == null) {
                        log.error("Failed to update ACS Tenant Value {} on CDS", attributeName);
                        throw ConfigException.updateFailed();
                    } else {
                        return result.getValue();
                    }
                }, executor);
    }

    /**
     * Deletes an ACS Tenant Config
     *
     * @param tenantId , attributeName
     * @return CompletableFuture<Void>
     *
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<Void> deleteACSTenantConfig(final String tenantId, final String attributeName){
        // Success completes with null, and any failure becomes ConfigException.deleteFailed after
        // logging with the tenant id.
        return configOperations.deleteTenantConfigItem(SERVICE_ACS,
                tenantId, attributeName).handleAsync((result, ex) -> {
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to delete ACS Tenant Value {} on CDS for tenant {}",
                                attributeName, tenantId, cause);
                        throw ConfigException.deleteFailed();
                    } else {
                        return null;
                    }
                }, executor);
    }
}
