/*
 * Resolves the fed:orgNetworkId condition attribute for a request. It loads the tenant's org
 * networks asynchronously and keeps those that OrgNetworkUtils.isValidForNetwork accepts for the
 * request IP. The UUIDs of those networks are wrapped in OrgNetworkRulesetConditionData, which
 * exposes them both as a comma-joined attribute value and as a list.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;
import com.vmware.vidm.federation.utils.OrgNetworkUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OrgNetworkRulesetCondition implements RulesetCondition {
    public static final String ORG_NETWORK_ID_ATTRIBUTE = "fed:orgNetworkId";
    private final TenantSettingsOperations tenantSettingsOperations;
    /**
     * Runs the network-filtering stage; the qualifier selects the federation business-operations
     * executor bean.
     */
    private final ContextPassingExecutor executor;
    
    @Autowired
    public OrgNetworkRulesetCondition(TenantSettingsOperations tenantSettingsOperations,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.executor = executor;
    }

    @Override
    public String getMetadataAttributeName() {
        return ORG_NETWORK_ID_ATTRIBUTE;
    }

    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId, RulesetResolveRequest request) {
        String ip = request.getRequestIp();
        // Filtering runs on the injected executor through thenApplyAsync. The result is always a
        // present Optional, even when no network matches, and a failure from getOrgNetworks
        // surfaces through the returned future. Example: if networks A and B are loaded and only A
        // accepts the IP, the attribute value is A's UUID alone.
        return this.tenantSettingsOperations.forTenant(tenantId)
            .getOrgNetworks()
            .thenApplyAsync(networks -> networks.getItems()
                    .stream()
                    .filter((network) -> OrgNetworkUtils.isValidForNetwork(network, ip))
                    .map(OrgNetwork::getUuid)
                    .collect(Collectors.toList()), this.executor)
            .thenApply(uuids -> Optional.of(new OrgNetworkRulesetConditionData(uuids)));
    }

    public static class OrgNetworkRulesetConditionData extends RulesetConditionData {
        private final List<UUID> orgNetworkUuids;
        
        public OrgNetworkRulesetConditionData(List<UUID> orgNetworkUuids) {
            // The comma join matches the separator EqualsAnyOperation splits user values on, so
            // each network UUID is compared against rule values on its own.
            super(ORG_NETWORK_ID_ATTRIBUTE, StringUtils.join(orgNetworkUuids, ","));
            this.orgNetworkUuids = orgNetworkUuids;
        }

        public List<UUID> getOrgNetworkUuids() {
            // Returns the list given to the constructor, not a copy.
            return this.orgNetworkUuids;
        }
    }
}
