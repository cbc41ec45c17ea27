package com.vmware.vidm.common.reminders;

/**
 * Provides constants for beans defined to support reminders
 */
public class RemindersConstants {

    /**
     * Name of provider configuration bean used to enable reminders
     */
    public static final String REMINDERS_CONFIG_PROVIDER_BEAN = "remindersConfigProvider";
    /**
     * Name of executor used for all reminder business operations
     */
    public static final String REMINDERS_BUSINESS_OPERATIONS_EXECUTOR = "remindersBusinessOperationsExecutor";

}
