/*
 * Keeps an in-memory, two-way mapping between tenant aliases and tenant names, refreshed on a
 * schedule from FederationTenantAliasOperations. A refresh clears both maps and refills them on
 * the business-operations executor. Lookups ignore case and return their input unchanged when
 * there is no mapping. The bean exists only when accesscontrol.tenant.service.disabled is "false".
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.operations.FederationTenantAliasOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "accesscontrol.tenant.service.disabled", havingValue = "false")
public class TenantAliasServiceImpl implements TenantAliasService {
    private static final Logger log = LoggerFactory.getLogger(TenantAliasServiceImpl.class);

    private ConcurrentHashMap<String,String> aliasToTenantMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,String> tenantToAliasMap = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("businessOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Injected as a lazy proxy, so the operations bean is resolved on first use rather than when
     * this service is created.
     */
    @Lazy
    @Autowired
    private FederationTenantAliasOperations federationTenantAliasOperations;

    /**
     * First runs one minute after startup, then 30 minutes after each run returns; the method
     * returns as soon as the fetch starts, so the delay does not wait for the mapping to be
     * applied.
     */
    @Scheduled(fixedDelay = 30 * 60 * 1000, initialDelay = 60 * 1000)
    public void fetchTenantAliasFromSAAS() {
        this.federationTenantAliasOperations.fetchTenantAliasMedia().thenApplyAsync(tenantAliasMedia -> {
            log.debug("Successfully Fetched Tenant Alias Mapping {}", tenantAliasMedia.getTenantAliasToTenant());
            aliasToTenantMap.clear();
            tenantToAliasMap.clear();
            addTenantAliasMapping(tenantAliasMedia.getTenantAliasToTenant());
            return CompletableFuture.completedFuture(null);
        }, executor).exceptionally( e-> {
            log.error("Cannot Fetch Tenant Alias Mapping From SAAS");
            return CompletableFuture.completedFuture(null);
        });

    }

    /**
     * Forward keys are lower-cased aliases with tenant names kept as given, while the reverse map
     * lower-cases both sides. Example: "Alias1" -> "Tenant1" stores alias1 -> Tenant1 and tenant1
     * -> alias1.
     */
    private void addTenantAliasMapping(Map<String,String> tenantAliasMapping) {
        for(Map.Entry<String, String> entry : tenantAliasMapping.entrySet()) {
            aliasToTenantMap.put(entry.getKey().toLowerCase(), entry.getValue());
            tenantToAliasMap.put(entry.getValue().toLowerCase(), entry.getKey().toLowerCase());
        }
    }

    @Override
    public String fetchTenantName(String tenantId) {
        String tenantIdLower = tenantId.toLowerCase();
        String tenantName = aliasToTenantMap.get(tenantIdLower);
        if(tenantName != null) {
            return tenantName;
        } else {
            return tenantId;
        }
    }

    @Override
    public String fetchAliasForTenant(String tenantId) {
        String tenantIdLower = tenantId.toLowerCase();
        String alias = tenantToAliasMap.get(tenantIdLower);
        if (alias != null) {
            return alias;
        } else {
            return tenantId;
        }
    }

    @VisibleForTesting
    protected void setTenantAliasName(String tenantAliasName, String tenantName) {
        aliasToTenantMap.put(tenantAliasName.toLowerCase(), tenantName);
        tenantToAliasMap.put(tenantName.toLowerCase(), tenantAliasName.toLowerCase());
    }
}
