/*
 * Reports the request's enrollment status under fed:enrollmentStatus, mapping it through
 * DeviceEnrollmentStatus.fromValue and using the enum constant's name. The result is always an
 * already-completed future holding present data.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.federation.ruleset.model.DeviceEnrollmentStatus;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Implements a RulesetCondition based on the enrollment status in the RulesetResolveRequest.
 *
 */
@Component
public class EnrollmentStatusRulesetCondition implements RulesetCondition {

    public static final String ENROLLMENT_STATUS_CONDITION_KEY = "fed:enrollmentStatus";

    @Override
    public String getMetadataAttributeName() { return ENROLLMENT_STATUS_CONDITION_KEY; }

    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId,
                                                                     RulesetResolveRequest request) {

        DeviceEnrollmentStatus deviceEnrollmentStatus = DeviceEnrollmentStatus.
                fromValue(request.getEnrollmentStatus());

        // NONE becomes an empty string rather than the name "NONE"; any other status is written as
        // its enum name.
        return CompletableFuture.
                completedFuture(Optional.of(new RulesetConditionData(
                ENROLLMENT_STATUS_CONDITION_KEY,
                deviceEnrollmentStatus == DeviceEnrollmentStatus.NONE ? "" : deviceEnrollmentStatus.name())));
    }
}
