package com.vmware.vidm.usergroup.model.exceptions.broker.connector.user;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapUserThresholdLimitException extends FormattableRuntimeException {

    /**
     * Description: Message Key for threshold limit exception for the user
     */
    public static final String KEY_THRESHOLD_LIMIT_FAILURE = "user.threshold.limit.failure";

    /**
     * Description: Message Key for threshold limit result exception for the user
     */
    public static final String KEY_USER_RESULTS_THRESHOLD_LIMIT_EXCEEDS_FAILURE =
            "user.results.threshold.limit.exceeds.failure";

    /**
     * Description: Message Key for threshold limit exceeded exception for the user
     */
    public static final String KEY_THRESHOLD_LIMIT_EXCEEDED = "user.threshold.limit.exceeded";

    /**
     * Only withThresholdLimit uses this constant. withThresholdLimitAndFoundUsers writes its
     * parameter names inline, in camel case.
     */
    private static final String THRESHOLD_LIMIT = "thresholdlimit";

    public LdapUserThresholdLimitException(String key) {
        super(key);
    }

    /**
     * Creates the user threshold limit exception with the generic message key
     * 
     * @return the exception
     */
    public static LdapUserThresholdLimitException withGenericMessage() {
        return new LdapUserThresholdLimitException(KEY_THRESHOLD_LIMIT_FAILURE);
    }

    /**
     * Creates the exception for found users exceeding the user threshold limit
     * 
     * @param currentFoundUsers number of users found
     * @param thresholdLimit the threshold limit
     * @return the exception
     */
    public static LdapUserThresholdLimitException withThresholdLimitAndFoundUsers(int currentFoundUsers,
            int thresholdLimit) {
        // Counts are ints here, while the group variant takes strings. The message for this key
        // reads them under the names currentFoundUsers and thresholdLimit. The cast holds only if
        // addParameter returns an instance of this class.
        return (LdapUserThresholdLimitException) new LdapUserThresholdLimitException(
                KEY_USER_RESULTS_THRESHOLD_LIMIT_EXCEEDS_FAILURE).addParameter("currentFoundUsers", currentFoundUsers)
                        .addParameter("thresholdLimit", thresholdLimit);
    }

    /**
     * Creates the exception for an exceeded user threshold limit
     * 
     * @param thresholdLimit the threshold limit
     * @return the exception
     */
    public static LdapUserThresholdLimitException withThresholdLimit(String thresholdLimit) {
        return (LdapUserThresholdLimitException) new LdapUserThresholdLimitException(KEY_THRESHOLD_LIMIT_EXCEEDED)
                .addParameter(THRESHOLD_LIMIT, thresholdLimit);
    }
}
