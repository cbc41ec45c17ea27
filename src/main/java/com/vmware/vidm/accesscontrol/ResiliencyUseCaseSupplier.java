/*
 * Supplies, as the bean named rateLimitedUseCaseSupplier, a fixed set of tenant-scoped use-case
 * definitions for the resiliency layer.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.UseCaseScope;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component("rateLimitedUseCaseSupplier")
public class ResiliencyUseCaseSupplier implements Supplier<List<UseCaseDefinition>> {


    @Override
    public List<UseCaseDefinition> get() {
        // Each call builds a new fixed-size list of seven definitions, all with
        // UseCaseScope.TENANT and false. Adding to or removing from the returned list throws
        // UnsupportedOperationException.
        return Arrays.asList(new UseCaseDefinition("authorize", UseCaseScope.TENANT, false),
                new UseCaseDefinition("token", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-get", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-search", UseCaseScope.TENANT, false),
                new UseCaseDefinition("scim2-modify", UseCaseScope.TENANT, false),
                new UseCaseDefinition("login", UseCaseScope.TENANT, false),
                new UseCaseDefinition("appRuleSetResolution", UseCaseScope.TENANT, false));
    }
}
