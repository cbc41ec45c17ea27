/*
 * A Spring component that wraps the access control service for updating rule sets. It passes the
 * tenant, rule set id and body straight through, and the future it returns carries the updated
 * RuleSetMedia.
 */
package com.vmware.vidm.federation.gateway;

import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.federation.utils.OperationsUtils;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessControlGateway {

    /**
     * Service name handed to the failure handler, so a communication error can be attributed to
     * this service.
     */
    public static final String ACS_SERVICE = "acs";

    private IAcsService ruleSetService;

    @Autowired
    public AccessControlGateway(final IAcsService rulesStsOperations) {
        this.ruleSetService = rulesStsOperations;
    }

    public CompletableFuture<RuleSetMedia> updateRuleSet(@NotNull final String tenantId,
                                                         final UUID ruleSetUuid, final RuleSetMedia body) {
        // Any failure is handed, together with the service name, to
        // OperationsUtils.handleUnexpectedCommunicationException. The value that handler returns
        // completes the future; if the handler throws, the future fails.
        return ruleSetService.updateRuleSet(tenantId, ruleSetUuid, body)
                .exceptionally(cause -> OperationsUtils.handleUnexpectedCommunicationException(ACS_SERVICE, cause));
    }
}
