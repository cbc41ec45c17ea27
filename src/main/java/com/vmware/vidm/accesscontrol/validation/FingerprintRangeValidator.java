/*
 * Checks asynchronously whether a given network range UUID equals the UUID of one of the tenant's
 * org networks, completing with true on the first match and false when none match. Any failure
 * while loading the networks is logged with the requested range and turned into a
 * ServiceCommunicationException, which fails the returned future.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintRangeValidator {

    private static final Logger log = LoggerFactory.getLogger(FingerprintRangeValidator.class);
    private TenantSettingsOperations tenantSettingsOperations;

    public FingerprintRangeValidator(TenantSettingsOperations tenantSettingsOperations) {
        this.tenantSettingsOperations = tenantSettingsOperations;
    }

    public CompletableFuture<Boolean> validate(String tenantId, UUID fingerPrintNetworkRange) {
        return this.tenantSettingsOperations
            .forTenant(tenantId)
            .getOrgNetworks()
            .thenApply(orgNetworks -> {
                // anyMatch stops at the first network whose UUID equals the requested one. An
                // empty item list gives false.
                return orgNetworks.getItems().stream()
                        .anyMatch((OrgNetwork network) -> {
                            return network.getUuid().equals(fingerPrintNetworkRange);
                        });
            })
            .exceptionally(e -> {
                // The cleansed cause is both logged and wrapped, so callers see a communication
                // error instead of the raw lookup failure.
                Throwable cause = ExceptionUtils.cleanse(e);
                log.error("Could not get orgnetwork - {}", fingerPrintNetworkRange, cause);
                throw new ServiceCommunicationException(cause);
            });
    }

}
