package com.vmware.vidm.usergroup.model.exceptions.broker.connector.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapGroupThresholdLimitException extends FormattableRuntimeException {

    public static final String KEY_THRESHOLD_LIMIT_FAILURE = "group.threshold.limit.failure";

    public static final String KEY_THRESHOLD_LIMIT_EXCEEDED = "group.threshold.limit.exceeded";

    public static final String KEY_GROUP_RESULTS_THRESHOLD_LIMIT_EXCEEDS_FAILURE =
            "group.results.threshold.limit.exceeds.failure";

    /**
     * withThresholdLimit and withThresholdLimitAndFoundGroups share this parameter name. The
     * message text for both keys must use this exact lowercase spelling.
     */
    private static final String THRESHOLD_LIMIT = "thresholdlimit";

    private static final String CURRENT_FOUND_GROUPS = "currentFoundGroups";

    public LdapGroupThresholdLimitException(String key) {
        super(key);
    }

    /**
     * Creates the group threshold limit exception with the generic message key
     * 
     * @return the exception
     */
    public static LdapGroupThresholdLimitException withGenericMessage() {
        return new LdapGroupThresholdLimitException(KEY_THRESHOLD_LIMIT_FAILURE);
    }

    /**
     * Creates the exception for found groups exceeding the group threshold limit
     * 
     * @param currentFoundGroups number of groups found
     * @param thresholdLimit the threshold limit
     * @return the exception
     */
    public static LdapGroupThresholdLimitException withThresholdLimitAndFoundGroups(String currentFoundGroups,
            String thresholdLimit) {
        // Both counts arrive as strings and are stored as given, so callers format the numbers.
        // The cast holds only if addParameter returns an instance of this class; otherwise it
        // throws ClassCastException.
        return (LdapGroupThresholdLimitException) new LdapGroupThresholdLimitException(
                KEY_GROUP_RESULTS_THRESHOLD_LIMIT_EXCEEDS_FAILURE)
                        .addParameter(CURRENT_FOUND_GROUPS, currentFoundGroups)
                        .addParameter(THRESHOLD_LIMIT, thresholdLimit);
    }

    /**
     * Creates the exception for an exceeded group threshold limit
     * 
     * @param thresholdLimit the threshold limit
     * @return the exception
     */
    public static LdapGroupThresholdLimitException withThresholdLimit(String thresholdLimit) {
        // Only the limit is attached here. No found count is included, unlike the factory above.
        return (LdapGroupThresholdLimitException) new LdapGroupThresholdLimitException(
                KEY_THRESHOLD_LIMIT_EXCEEDED).addParameter(THRESHOLD_LIMIT, thresholdLimit);
    }
}
