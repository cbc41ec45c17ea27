/*
 * Holds the shared names for the resiliency autoconfiguration: the namespace given to both
 * enforcers and the bean names an application uses to override the use-case suppliers.
 */
package com.vmware.vidm.common.resiliency.autoconfigure;

public class ResiliencyConstants {

    public static final String API_NAMESPACE = "API";
    public static final String RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME = "rateLimitedUseCaseSupplier";
    public static final String CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME = "concurrencyThrottledUseCaseSupplier";
    public static final String PERSIST_OPERATIONS_EXECUTOR_BEAN_NAME = "persistOperationsExecutor";

    private ResiliencyConstants() {
    }
}
