/*
 * Records data-change timestamps for jobs of one calculator type and applies every entry of the
 * map within one transaction, so the updates commit or roll back together.
 */
package com.vmware.vidm.calculators.runtime.rds.repositories;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotificationKey;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CalculationJobDataChangeRecorderRepository {

    @Autowired
    private CalculationJobRepository repository;

    @Transactional
    public void record(final CalculatorType type, final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> changes) {
        // An empty map makes no update. A key with a non-blank id targets that one job; a null,
        // empty or whitespace id targets every job of the tenant for this type. Both repository
        // updates only ever move the stored time forward.
        changes.forEach((key, timestamp) -> {
            if (StringUtils.isNotBlank(key.getId())) {
                repository.setLatestDataChangeTime(type.getValue(), new CalculationJobKey(key.getTenantId(), key.getId()), timestamp);
            } else {
                repository.setLatestDataChangeTime(type.getValue(), key.getTenantId(), timestamp);
            }
        });
    }
}
