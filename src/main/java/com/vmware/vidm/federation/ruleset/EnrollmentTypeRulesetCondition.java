/*
 * Derives the fed:enrollmentType condition value from request parameter keys set when the auth
 * request is converted, returning an already-completed future that always holds data. The
 * condition is marked as required whenever its data is present, even when the value is an empty
 * string.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public class EnrollmentTypeRulesetCondition implements RulesetCondition {

    public static final String ENROLLMENT_TYPE_CONDITION_KEY = "fed:enrollmentType";
    public static final String FIDO2_ENROLLMENT_TYPE = "FIDO2";
    public static final String HUBMFA_ENROLLMENT_TYPE = "HUB_MFA";

    @Override
    public String getMetadataAttributeName() { return ENROLLMENT_TYPE_CONDITION_KEY;}

    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId,
                                                                   RulesetResolveRequest request) {
        return CompletableFuture.
                completedFuture(Optional.of(new RulesetConditionData(
                ENROLLMENT_TYPE_CONDITION_KEY,
                getEnrollmentType(request.getRequestParameterKeys()))));
    }

    @Override
    public boolean isRuleConditionRequiredWhenDataIsPresent() {
        return true;
    }

    /**
     * FIDO2 is checked first, so a request with both "fido2Enrollment" and "hubEnrollment" gives
     * "FIDO2". With neither key, the result is an empty string.
     */
    private String getEnrollmentType(Set<String> requestParamKeys) {
        if (requestParamKeys.contains("fido2Enrollment"))  {
            return FIDO2_ENROLLMENT_TYPE;
        }
        if (requestParamKeys.contains("hubEnrollment")) {
            return HUBMFA_ENROLLMENT_TYPE;
        }
        return "";
    }
}
