/*
 * Maps an ordered pair of current and target provisioning types to the processor that performs
 * that switch. The map is filled once in the constructor from the three injected processors, and
 * both lookups read it. isTransitionAllowed lets callers reject a switch before getProcessor is
 * asked for one.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class BrokerDirectorySwitchProvisioningProcessorFactory {

    /**
     * Keyed by (current, target). Order matters: (SCIM, JIT) is registered, but (JIT, SCIM) is
     * not.
     */
    private final Map<Pair<ProvisioningType, ProvisioningType>, BrokerDirectorySwitchProvisioningProcessor> processors = new HashMap<>();
    private final ScimToJitSwitchProvisioningProcessor scimToJitSwitchProvisioningProcessor;
    private final ScimToLdapSwitchProvisioningProcessor scimToLdapSwitchProvisioningProcessor;
    private final JitToLdapSwitchProvisioningProcessor jitToLdapSwitchProvisioningProcessor;

    @Autowired
    public BrokerDirectorySwitchProvisioningProcessorFactory(
            final ScimToJitSwitchProvisioningProcessor scimToJitSwitchProvisioningProcessor,
            final ScimToLdapSwitchProvisioningProcessor scimToLdapSwitchProvisioningProcessor,
            final JitToLdapSwitchProvisioningProcessor jitToLdapSwitchProvisioningProcessor) {
        this.scimToJitSwitchProvisioningProcessor = scimToJitSwitchProvisioningProcessor;
        this.scimToLdapSwitchProvisioningProcessor = scimToLdapSwitchProvisioningProcessor;
        this.jitToLdapSwitchProvisioningProcessor = jitToLdapSwitchProvisioningProcessor;
        // Called last, after all three fields are assigned, because setProcessors reads them.
        setProcessors();
    }

    /**
     * Only three transitions are registered: SCIM to JIT, SCIM to LDAP, and JIT to LDAP. Any other
     * pair, including a switch to the same type, has no processor.
     */
    private void setProcessors() {
        processors.put(Pair.of(ProvisioningType.SCIM, ProvisioningType.JIT), scimToJitSwitchProvisioningProcessor);
        processors.put(Pair.of(ProvisioningType.SCIM, ProvisioningType.LDAP), scimToLdapSwitchProvisioningProcessor);
        processors.put(Pair.of(ProvisioningType.JIT, ProvisioningType.LDAP), jitToLdapSwitchProvisioningProcessor);
    }

    public Optional<BrokerDirectorySwitchProvisioningProcessor> getProcessor(final ProvisioningType currentProvisioningType,
                                                                             final ProvisioningType targetProvisioningType) {
        // Returns an empty Optional for any unregistered pair. For example, LDAP to SCIM gives
        // Optional.empty().
        return Optional.ofNullable(processors.get(Pair.of(currentProvisioningType, targetProvisioningType)));
    }

    public boolean isTransitionAllowed(final ProvisioningType currentProvisioningType,
                                       final ProvisioningType targetProvisioningType) {
        // Gives true exactly when getProcessor would return a non-empty Optional for the same
        // pair.
        return processors.containsKey(Pair.of(currentProvisioningType, targetProvisioningType));
    }
}
