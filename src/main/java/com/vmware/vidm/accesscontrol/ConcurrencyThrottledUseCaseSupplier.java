/*
 * Supplies, as a Spring component named concurrencyThrottledUseCaseSupplier, the fixed set of use
 * cases that concurrency throttling covers, each scoped per tenant.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.UseCaseScope;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component("concurrencyThrottledUseCaseSupplier")
public class ConcurrencyThrottledUseCaseSupplier implements Supplier<List<UseCaseDefinition>> {

    public ConcurrencyThrottledUseCaseSupplier() {
    }

    /**
     * Builds a new list of seven definitions on every call, all with the same false flag;
     * Arrays.asList makes it fixed-size, so add or remove throws UnsupportedOperationException.
     */
    @Override
    public List<UseCaseDefinition> get() {
        return Arrays.asList(
                new UseCaseDefinition("authorize", UseCaseScope.TENANT, false),
                new UseCaseDefinition("token", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-get", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-search", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-modify", UseCaseScope.TENANT, false),
                new UseCaseDefinition("login", UseCaseScope.TENANT, false),
                new UseCaseDefinition("appRuleSetResolution", UseCaseScope.TENANT, false)
        );
    }
}
