/*
 * Reads and updates the default value held in tenant item metadata for attributes of the "acs"
 * service, via MetadataOperations. Both public paths fetch the existing metadata first. Saving
 * then writes that same media back with a new default value, so only metadata that already exists
 * can be updated. The new value is validated on the calling thread before any remote call, and
 * orgACSResiliencyConfiguration must also parse as a resiliency configuration. Remote failures are
 * logged and replaced by ConfigException, and every continuation runs on the
 * businessOperationsExecutor.
 */
package com.vmware.vidm.accesscontrol.config;

import com.vmware.vidm.accesscontrol.exceptions.ConfigException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidConfigException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.util.ResiliencyConfigUtil;
import com.vmware.vidm.config.MetadataOperations;
import com.vmware.vidm.config.TenantItemMetadataMedia;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This is Tenant "ACS Owned" Config Metadata Value Operations CDS Service.
 */
@Service
public class ACSOwnedTenantConfigMetadataService {
    private static final Logger log = LoggerFactory.getLogger(ACSOwnedTenantConfigMetadataService.class);

    /**
     * Service namespace for every metadata read and write in this class.
     */
    public static final String SERVICE_ACS = "acs";

    private MetadataOperations metadataOperations;
    private ContextPassingExecutor executor;

    public ACSOwnedTenantConfigMetadataService(final MetadataOperations metadataOperations,
                                                @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor) {
        this.metadataOperations = metadataOperations;
        this.executor = executor;
    }

    /**
    * Retrieve ACS Owned Tenant Config Metadata value for the attribute passed in as a parameter
    * @param attributeName for which the metadata needs to be retrieved
    * @return metadata value for the attribute
    *
    * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
    */
    public CompletableFuture<String> getACSTenantConfigMetadata(final String attributeName) {
        // Missing metadata yields null. A read failure completes the future exceptionally with the
        // readFailed error from getTenantItemMetadata.
        return getTenantItemMetadata(attributeName)
        .thenApply(media -> media == null ? null : media.getDefaultValue());
    }

    /**
     * Save ACS Tenant Config Metadata value for the attribute, if the CDS call succeeds
     *
     * @param attributeName, defaultValue
     * @return tenantConfigValue
     * throws com.vmware.vidm.accesscontrol.exceptions.ConfigException
     */
    public CompletableFuture<String> saveACSTenantConfigMetadata(final String attributeName, final String defaultValue){
        // Runs synchronously, so invalid input throws InvalidConfigException straight to the
        // caller instead of completing the returned future exceptionally. No remote call is made
        // in that case.
        validateTenantItemMetadata(attributeName, defaultValue);
        // thenComposeAsync flattens the nested save future. If the read failed, the compose step
        // is skipped and the read's ConfigException passes through unchanged.
        return getTenantItemMetadata(attributeName)
        .thenComposeAsync(
            tenantItemMetadataMedia -> updateTenantItemMetadata(tenantItemMetadataMedia, defaultValue),
            executor
        );
    }

    /**
     * Shared read step. A missing item comes back as a null result rather than an error, so
     * callers must handle both null and exceptional completion.
     */
    private CompletableFuture<TenantItemMetadataMedia> getTenantItemMetadata(final String attributeName) {
        return metadataOperations.getTenantItemMetadata(SERVICE_ACS,attributeName).handleAsync((result, ex) -> {
            if (ex != null) {
                Throwable cause = ExceptionUtils.cleanseTop(ex);
                log.error("Failed to read ACS Tenant Config metadata {} from CDS", attributeName, cause);
                throw ConfigException.readFailed();
            }
            return result;
        }, executor);
    }

    /**
     * Called from thenComposeAsync, so the updateFailed thrown for absent metadata completes the
     * save future exceptionally rather than reaching the caller directly.
     */
    private CompletableFuture<String> updateTenantItemMetadata(TenantItemMetadataMedia tenantItemMetadataMedia, final String defaultValue) {
        if (tenantItemMetadataMedia == null) {
            log.error("ACS Tenant Config metadata not found on CDS");
            throw ConfigException.updateFailed();
        }
        // The fetched media object is sent back with only its default value replaced, so every
        // other metadata field keeps what the read returned.
        return metadataOperations.saveTenantItemMetadata(ACSOwnedTenantConfigMetadataService.SERVICE_ACS,
                tenantItemMetadataMedia.withDefaultValue(defaultValue))
                .handleAsync((result, ex) -> {
                    if (ex != null) {
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        log.error("Failed to update ACS Tenant Config Value {} on CDS", tenantItemMetadataMedia.getName(), cause);
                        throw ConfigException.updateFailed();
                    } else if (result == null) {
                        log.error("Failed to update ACS Tenant Value {} on CDS", tenantItemMetadataMedia.getName());
                        throw ConfigException.updateFailed();
                    } else {
                        return result.getDefaultValue();
                    }
                }, executor);
    }

    private void validateTenantItemMetadata(final String attributeName, final String defaultValue) {
        // isBlank rejects null, empty and whitespace-only values; for example, "  " throws here
        // before the attribute name is looked at. After this check, attributeName must be non-null
        // because equals is called on it.
        if (StringUtils.isBlank(defaultValue)) throw InvalidConfigException.invalidConfigValue();
        
        /* Resiliency configuration must parse as JSON */
        if (attributeName.equals(AbstractConfigProvider.ORG_RESILIENCY_CONFIGURATION)) {
            // Only this attribute gets the JSON check; any other name passes with any non-blank
            // value. An empty Optional means the value did not parse.
            Optional<ResiliencyConfiguration> resiliencyConfiguration = ResiliencyConfigUtil.fromJson(defaultValue);
            if (!resiliencyConfiguration.isPresent()) {
                log.debug("Tenant Metadata Item {} has invalid config value {}", attributeName, defaultValue);
                throw InvalidConfigException.invalidConfigValue();
            }    
        }
    }
}
