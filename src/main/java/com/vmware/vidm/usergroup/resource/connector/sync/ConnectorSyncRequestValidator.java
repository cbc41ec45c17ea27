/*
 * Rejects unusable pagination input for a connector sync request by logging the offending values
 * and throwing InvalidPaginationException.
 */
package com.vmware.vidm.usergroup.resource.connector.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectorSyncRequestValidator {
    private static final Logger log = LoggerFactory.getLogger(ConnectorSyncRequestValidator.class);

    public void validatePaginationParameters(
            final Integer pageStartIndex,
            final Integer pageSize) {

        // Nulls are tested before the comparisons so unboxing cannot throw; start 0 with size 1
        // passes, while a negative start or size 0 fails.
        if (pageStartIndex == null
                || pageStartIndex < 0
                || pageSize == null
                || pageSize <= 0) {

            log.error("The pagination information provided is invalid. StartIndex = {} and Page size = {}",
                    pageStartIndex,
                    pageSize);
            throw new InvalidPaginationException();
        }
    }
}
