/*
 * Checks a tenant's bulk sync request asynchronously by combining two config lookups. A request is
 * rejected when bulk sync is disabled globally, when the tenant is in the disabled list, or when
 * an entity id appears more than once. Exceptions thrown inside the combiner complete the returned
 * future exceptionally, and a valid request completes it with null.
 */
package com.vmware.vidm.usergroup.resource.bulksync;

import com.vmware.vidm.usergroup.cds.GlobalConfigService;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncRequestMedia;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class which validates the request to the BulkSyncEndpoint
 */
@Component
public class BulkSyncRequestValidator {
	private static final Logger log = LoggerFactory.getLogger(BulkSyncRequestValidator.class);
	/**
	 * Void has no instances, so null is the only completion value and marks success.
	 */
	public static final Void VALID = null;
	private final GlobalConfigService globalConfigService;

	public BulkSyncRequestValidator(GlobalConfigService globalConfigService) {
		this.globalConfigService = globalConfigService;
	}

	public CompletableFuture<Void> validate(final String tenantId, final BulkSyncRequestMedia requestMedia) {
		return globalConfigService.isBulkSyncEnabled()
				.thenCombine(globalConfigService.getBulkSyncDisabledTenants(), (enabled, disabledTenantsOpt) -> {
					// Only an explicit false rejects. A null flag is treated as enabled.
					if (Boolean.FALSE.equals(enabled)) {
						log.info("Bulk sync disabled, rejecting request");
						throw new BulkSyncDisabledException("bulk.sync.disabled");
					}

					// An empty optional means no tenant is individually disabled.
					if (disabledTenantsOpt.isPresent() && disabledTenantsOpt.get().contains(tenantId)) {
						log.info("Bulk Sync rejected because it is disabled for this tenant");
						throw new BulkSyncDisabledException("bulk.sync.disabled.tenant");
					}

					// Runs only after both enablement checks pass, so a disabled request is never
					// inspected for duplicates.
					final Set<String> duplicateOperations = findDuplicates(requestMedia);
					if (CollectionUtils.isNotEmpty(duplicateOperations)) {
						final String duplicateOperationsAsCsv = StringUtils.join(duplicateOperations, ", ");
						log.error("Duplicate entity operations found {}", duplicateOperationsAsCsv);
						throw new BulkSyncDuplicateOperationException(duplicateOperationsAsCsv);
					}

					return VALID;
				});
	}

	private Set<String> findDuplicates(BulkSyncRequestMedia requestMedia) {
		Set<String> requestIds = new HashSet<>();
		// HashSet.add returns false for an id already seen, so the first occurrence passes and
		// later ones are kept. Ids a, b, a, a give the set {a}. The shared mutable set requires a
		// sequential stream.
		return requestMedia.getOperations().stream()
				.filter(operation -> !requestIds.add(operation.getSyncableEntity().getId()))
				.map(operation -> operation.getSyncableEntity().getId())
				.collect(Collectors.toSet());
	}

}
